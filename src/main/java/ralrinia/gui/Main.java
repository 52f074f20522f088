/*
 * Starts the JavaFX application with one window, titled and filled with the scene loaded from
 * main.fxml beside this class.
 */
package ralrinia.gui;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class Main extends Application {

	@Override
	public void start(Stage stage) throws Exception {
		stage.setTitle("Ralrinia");
		stage.setScene(new Scene(FXMLLoader.load(getClass().getResource("main.fxml"))));
		stage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
