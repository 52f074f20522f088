package ralrinia.gui;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;

public class Dialogue {

	/**
	 * Shows an error, waiting for it to be closed when wait is set
	 */
	public static void sendError(String title, String text, boolean wait) {
		Alert alert = alert(AlertType.ERROR, title, text);
		if(wait) {
			// showAndWait blocks until the alert closes and must run on the FX thread.
			alert.showAndWait();
		} else {
			alert.show();
		}
	}

	public static void sendInformation(String title, String text) {
		alert(AlertType.INFORMATION, title, text).show();
	}

	/**
	 * Asks for a line of text; the callbacks take the dialog, whose result is the text
	 */
	public static void sendTextInput(String title, String header, Consumer<TextInputDialog> onInput, Consumer<TextInputDialog> onCancel) {
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(title);
		dialog.setHeaderText(header);
		// A present result means OK was pressed; the callbacks read the text from the dialog's
		// result.
		accept(dialog.showAndWait().isPresent() ? onInput : onCancel, dialog);
	}

	/**
	 * Asks with the given buttons and waits; the callback of the pressed button is called, onCancel
	 * when none was pressed
	 */
	public static void sendConfirm(String title, String text, Consumer<Alert> onYes, Consumer<Alert> onNo, Consumer<Alert> onOk, Consumer<Alert> onCancel, ButtonType[] buttons) {
		Alert alert = alert(AlertType.CONFIRMATION, title, text);
		// The given buttons replace the default ones.
		alert.getButtonTypes().setAll(buttons);
		Optional<ButtonType> pressed = alert.showAndWait();
		// No result, or any button but YES, NO and OK, counts as cancel.
		if(pressed.isEmpty()) {
			accept(onCancel, alert);
		} else if(pressed.get() == ButtonType.YES) {
			accept(onYes, alert);
		} else if(pressed.get() == ButtonType.NO) {
			accept(onNo, alert);
		} else if(pressed.get() == ButtonType.OK) {
			accept(onOk, alert);
		} else {
			accept(onCancel, alert);
		}
	}

	private static Alert alert(AlertType type, String title, String text) {
		Alert alert = new Alert(type, text);
		alert.setTitle(title);
		return alert;
	}

	private static <T> void accept(Consumer<T> callback, T dialog) {
		// A null callback is skipped, so callers pass null for outcomes they ignore.
		if(callback != null) {
			callback.accept(dialog);
		}
	}
}
