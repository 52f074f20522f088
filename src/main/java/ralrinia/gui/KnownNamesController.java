/*
 * Shows the shared name list in Utilities.potentialFiles in a JavaFX list view and lets the user
 * add a typed name to it. Adding a name enables the save button, and saving disables it again and
 * calls encodePotentialNames, which rewrites names.dat.
 */
package ralrinia.gui;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import ralrinia.Utilities;

public class KnownNamesController {

	@FXML public ListView<String> potentialNamesListView;

	@FXML public TextField potentialNameField;
	
	@FXML public Button saveChangesButton;

	/**
	 * Initializes the controller class. This method is automatically called after
	 * the fxml file has been loaded.
	 */
	public void initialize() {
		displayLatestPotentialNames();
	}
	
	public void displayLatestPotentialNames() {
		// An empty list is taken to mean the cache is not loaded, so the view is left unchanged
		// and an error is shown instead.
		if(!Utilities.potentialFiles.isEmpty()) {
			List<String> names = new ArrayList<>();
			ObservableList<String> observableList = FXCollections.observableArrayList();
			for(String file : Utilities.potentialFiles)
				names.add(file);
			observableList.setAll(names);
			potentialNamesListView.setItems(observableList);
		} else {
			Dialogue.sendError("Error", "Cache has not been loaded yet", true);
		}
	}
	
	public void addPotentialName() {
		// Only duplicates are rejected, so an empty field can be added once as an empty name.
		if(!Utilities.potentialFiles.contains(potentialNameField.getText())) {
			// The name is kept in memory only until saveChanges runs, unlike
			// Utilities.addArchiveName, which writes the file at once.
			Utilities.potentialFiles.add(potentialNameField.getText());
			displayLatestPotentialNames();
			potentialNamesListView.scrollTo(potentialNameField.getText());
			potentialNamesListView.getSelectionModel().select(potentialNameField.getText());
			saveChangesButton.setDisable(false);
		} else {
			Dialogue.sendError("Error", "This file name already exists", true);
		}
	}
	
	public void saveChanges() {
		saveChangesButton.setDisable(true);
		Utilities.encodePotentialNames();
		Dialogue.sendInformation("Succes", "Succesfully saved changes");
	}
}
