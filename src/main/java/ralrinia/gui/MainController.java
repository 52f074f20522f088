package ralrinia.gui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;

import ralrinia.Constants;
import ralrinia.ImageGroup;
import ralrinia.ProgressTest;
import ralrinia.Utilities;

import torvitor.Cache;
import torvitor.util.FileSystemUtils;

public class MainController {

	//FXML Components with their appropriate names as found in the fxml
	@FXML public ProgressBar storeProgress;
	@FXML public ImageView archiveImg;
	@FXML public ListView<String> listViewConfig, listViewFiles;
	@FXML public Button playButton, stopButton, dumpAll, configButton, versionButton, textureButton, fontButton, renameButton, replaceButton, dumpButton, modelsButton, animationsButton, soundsButton, mapsButton;
	@FXML public Text hashText, sizeText;
	@FXML public CheckMenuItem wantsBytes, wantsKb, wantsMb;
	
	//Current file system ID displayed in the left-hand side
	public int currentFileSystem;
	//Current file store ID
	public int currentFileStore;
	//Texture preview
	public static ImageGroup[] textures = new ImageGroup[51];
	//Sound sequencer
    Sequencer sequencer = null;
	boolean saveCompressed = false;
	boolean cancel = false;
	
	/**
	 * Initialize controls
	 */
	public void initialize() {
		//Initialize sequencer and open
		try {
			// If no sequencer is available, the error is printed and sequencer stays null.
			sequencer = MidiSystem.getSequencer();
			sequencer.open();
		} catch (MidiUnavailableException e1) {
			e1.printStackTrace();
		}
		//Load known names into Torvitor
		Utilities.decodePotentialNames();
		//Set on-click action to the list-view
		listViewFiles.setOnMouseClicked(e -> {
			// Play and stop only make sense for store 3, which onPlay reads as MIDI. They are
			// hidden for every other store.
			if(currentFileStore == 3) {
				playButton.setVisible(true);
				stopButton.setVisible(true);
			} else {
				playButton.setVisible(false);
				stopButton.setVisible(false);
			}
		});
		
		listViewConfig.setOnMouseClicked(e -> {
			updateDisplayedDataForCurrentlySelected();	
		});
		
		//Action when interacting with the size unit menu items
		EventHandler<ActionEvent> wantsHandler = e -> {
			CheckMenuItem item = (CheckMenuItem) e.getTarget();
			if(item.getText().equalsIgnoreCase("Kb")) {
				wantsMb.setSelected(false);
				wantsBytes.setSelected(false);
				wantsKb.setSelected(true);
			}
			if(item.getText().equalsIgnoreCase("Mb")) {
				wantsMb.setSelected(true);
				wantsBytes.setSelected(false);
				wantsKb.setSelected(false);
			}
			if(item.getText().equalsIgnoreCase("Bytes")) {
				wantsMb.setSelected(false);
				wantsBytes.setSelected(true);
				wantsKb.setSelected(false);
			}
			updateDisplayedDataForCurrentlySelected();
		};
		
		//Predefined menu items
		wantsBytes.setOnAction(wantsHandler);
		wantsKb.setOnAction(wantsHandler);
		wantsMb.setOnAction(wantsHandler);
		
	}
	
	/**
	 * Save underlay/overlay store files and uses them to build the map
	 */
	public void onDumpMap() {
		// The map dump needs a loaded cache.
		if(Constants.cache != null) {
			ProgressTest.start(new Stage(), Constants.cache, "underlay.dat" , "overlay.dat", "map_index");
		} else {
			Dialogue.sendError("Error", "Load your cache first", true);
		}
	}
	
	/**
	 * Updates data displaying the selected value
	 */
	public void updateDisplayedDataForCurrentlySelected() {
		String selectedConfig = listViewConfig.getSelectionModel().getSelectedItem();
		updateDisplayed(selectedConfig);
	}
	
	private void updateDisplayed(String selectedConfig) {
		// Entries whose name is a hash are parsed as an int and looked up by hash. Named entries
		// are looked up by name, and their hash is computed only for display.
		boolean isHash = Utilities.isHash(selectedConfig);
		int hash = -1;
		if(isHash) {
			hash = Integer.parseInt(selectedConfig);
		}
		hashText.setText(isHash ? selectedConfig : ""+FileSystemUtils.fileNameToHash(selectedConfig));
		byte[] data = isHash ? Utilities.getArchiveFile(hash, currentFileSystem) : Utilities.getArchiveFile(selectedConfig, currentFileSystem);
		if(data != null) {
			String size = "";
			if(wantsBytes.isSelected()) {
				size = data.length+" bytes";
			} 
			if(wantsKb.isSelected()) {
				// Integer division truncates the size. 1500 bytes shows as "1 kb", anything under
				// 1024 bytes as "0 kb", and 2,000,000 bytes as "1 mb" under the Mb setting.
				size = data.length/1024+" kb";
			}
			if(wantsMb.isSelected()) {
				size = data.length/1024/1024+" mb";
			}
			sizeText.setText(size);
		} else {
			sizeText.setText("null");
		}
		// Only file system 6 has a preview. It relies on onTexture having filled textures first,
		// and only the slots 0..50, so index.dat and entries shown by hash have none.
		if(currentFileSystem == 6 && selectedConfig.matches("(50|[1-4]?[0-9])\\.dat")) {
			archiveImg.setVisible(true);
			// Strips the four-character extension to get the texture id, so "12.dat" becomes 12.
			int textureId = Integer.parseInt(selectedConfig.substring(0, selectedConfig.length()-4));
			BufferedImage bi = textures[textureId].getImage(0);
			WritableImage image = SwingFXUtils.toFXImage(bi, null);
			System.out.println(archiveImg == null);
			archiveImg.setImage(image);
		} else {
			archiveImg.setVisible(false);
		}
	}
	
	/**
	 * Load cache and extra info
	 */
	public void onLoadCache() {
		DirectoryChooser chooser = new DirectoryChooser();
		chooser.setTitle("Locate cache directory");
		chooser.setInitialDirectory(new File(System.getProperty("user.home")));
		File file = chooser.showDialog(new Stage());
		// A cancelled chooser returns null, and the buttons stay disabled.
		if(file != null) {
			//Path to cache
			Constants.cacheDir = file.getAbsolutePath();
			System.out.println(file.getAbsolutePath());
			//Initialization of the Torvitor core API with loaded cache
            Constants.cache = new Cache(Constants.cacheDir);
            //Enable certain buttons
			configButton.setDisable(false);
			versionButton.setDisable(false);
			textureButton.setDisable(false);
			renameButton.setDisable(false);
			dumpButton.setDisable(false);
			replaceButton.setDisable(false);
			modelsButton.setDisable(false);
			animationsButton.setDisable(false);
			soundsButton.setDisable(false);
			mapsButton.setDisable(false);
		} else {
			Dialogue.sendError("Error", "No directory selected", true);
		}
	}
	
	/**
	 * Regenerates the name lists of all known archives
	 */
	public void updateArchiveLists() {
		Constants.configs = Utilities.generateArchiveList(2);
		Constants.versions = Utilities.generateArchiveList(5);
		Constants.textures = Utilities.generateArchiveList(6);
		Constants.titles = Utilities.generateArchiveList(1);
	}
	
	public void onConfig() {
		refreshArchiveList(2);
	}
	
	public void onVersion() {
		refreshArchiveList(5);
	}
	
	public void onTexture() {
		// Textures are decoded only once, on first use. The textures[0] check stands in for the
		// whole array being loaded.
		if(textures[0] == null) {
			for(int i = 0; i <= 50; i++) {
				// Every group is built from the same index.dat together with its own numbered data
				// file.
				ImageGroup img = new ImageGroup(Utilities.getArchiveFile("index.dat", 6), Utilities.getArchiveFile(i+".dat", 6), true);
				textures[i] = img;
			}
		}
		refreshArchiveList(6);
	}
	
	/**
	 * Updates a list view including ore-makes them (components)
	 * @param archive , file system id
	 */
	public void refreshArchiveList(int archive) {
		String[] names = getFileList(archive);
		// An unknown archive id gives null. The list and currentFileSystem are then left as they
		// were.
		if(names != null) {
			currentFileSystem = archive;
			List<String> configs = new ArrayList<String>();
			ObservableList< String > observableList = FXCollections.observableArrayList();
			for(String config : names) {
				configs.add(config);
			}
			// Texture names are kept in archive order. Every other list is sorted in reverse.
			if(archive != 6)
				Collections.sort(configs, Collections.reverseOrder());
			observableList.setAll(configs);
			listViewConfig.setItems(observableList);
		}
	}
	
	/**
	 * Updates a list view including store-makes them (components)
	 * @param store , store id
	 */
	public void refreshFileList(int store) {
		int count = Utilities.getFileCount(store);
		if(count > 0) {
			// A store with no files leaves the list and currentFileStore unchanged.
			currentFileStore = store;
			List<String> ids = new ArrayList<String>();
			ObservableList< String > observableList = FXCollections.observableArrayList();
			for(int i = 0; i < count; i++) {
				ids.add(i+"");
			}
			observableList.setAll(ids);
			listViewFiles.setItems(observableList);
		}
	}
	
	/**
	 * Get selected list of files (archive) based on a file system id
	 * @param archive
	 * @return the selected list of files
	 */
	public String[] getFileList(int archive) {
		// All four name lists are regenerated on every call, so the returned array reflects
		// renames and newly added names.
		updateArchiveLists();
		switch(archive) {
		case 1: return Constants.titles;
		case 2: return Constants.configs;
		case 5: return Constants.versions;
		case 6: return Constants.textures;
		default: return null;
		}
	}
	
	/**
	 * Rename an existing file
	 */
	public void onRename() {
		String selectedConfig = listViewConfig.getSelectionModel().getSelectedItem();
		// Entries still shown as a hash have no name to rename from.
		if(!Utilities.isHash(selectedConfig)) {
			Dialogue.sendTextInput("Renaming: "+selectedConfig, "Please enter a new name for the file including extension (if any)", input -> {
				if(!input.getResult().isEmpty()) {
					Utilities.renameFile(selectedConfig, input.getResult(), currentFileSystem);
					// The new name is registered before the refresh, so the rebuilt list shows it
					// and the select call below can find it.
					Utilities.addArchiveName(input.getResult());
					refreshArchiveList(currentFileSystem);
					updateDisplayed(input.getResult());
					listViewConfig.getSelectionModel().select(input.getResult());
					Dialogue.sendInformation("Succes", "Succesfully renamed "+ selectedConfig +" to "+input.getResult()+"");
				} else {
					Dialogue.sendError("Error", "No input has been detected, action aborted.", true);
				}
			}, cancelled -> {
				Dialogue.sendError("Error", "No input has been detected, action aborted.", true);
			});
		} else {
			Dialogue.sendError("Error", "Only files that have been identified can be renamed.", true);
		}
	}
	
	/**
	 * Save a selected file
	 */
	public void onDump() {
		String selectedConfig = listViewConfig.getSelectionModel().getSelectedItem();
		boolean isHash = Utilities.isHash(selectedConfig);
		byte[] data = isHash ? Utilities.getArchiveFile(Integer.parseInt(selectedConfig), currentFileSystem) : Utilities.getArchiveFile(selectedConfig, currentFileSystem);
		saveAs(isHash ? null : selectedConfig, data);
	}
	
	/**
	 * Save data to a chosen file
	 * @param initialFileName the name the chooser offers, or null
	 */
	private void saveAs(String initialFileName, byte[] data) {
		if(data != null) {
			FileChooser chooser = new FileChooser();
			if(initialFileName != null)
				chooser.setInitialFileName(initialFileName);
			chooser.setTitle("Save file as");
			File file = chooser.showSaveDialog(new Stage());
			if(file != null) {
				Utilities.writeFile(file.getAbsolutePath(), data);
				Dialogue.sendInformation("Succes", "Succesfully exported to: "+file.getAbsolutePath()+"");
			} else {
				Dialogue.sendError("Error", "No valid export location / filename has been detected.", true);
			}
		} else {
			Dialogue.sendError("Error", "The selected file couldnt be loaded.", true);
		}
	}
	
	/**
	 * Replace one/multiple files with the selected file list
	 */
	public void onReplace() {
		FileChooser chooser = new FileChooser();
		List<File> replacementFiles = chooser.showOpenMultipleDialog(new Stage());
		if(replacementFiles != null) {
			String currentlySelected = listViewConfig.getSelectionModel().getSelectedItem();
			// A single chosen file replaces the currently selected entry. Several files go through
			// replaceMultipleFiles, and the selection is only redisplayed.
			if(replacementFiles.size() == 1) {
				File replacementFile = replacementFiles.get(0);
				Utilities.replaceArchiveFile(currentlySelected, replacementFile, currentFileSystem);
				updateDisplayed(currentlySelected);
				Dialogue.sendInformation("Succes", "Succesfully replaced "+currentlySelected);
			} else {
				Utilities.replaceMultipleFiles(replacementFiles, currentFileSystem);
				updateDisplayed(currentlySelected);
				List<String> files = new ArrayList<String>();
				// Only the file names are collected for the confirmation message.
				replacementFiles.stream().forEach(f -> files.add(f.getName()));
				Dialogue.sendInformation("Succes", "Succesfully replaced "+files.toString());
			}
		} else {
			Dialogue.sendError("Error", "No valid selection detected.", true);
		}
	}
	
	/**
	 * Save everything the selected file store holds
	 */
	public void onDumpAll() {
		DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Locate export directory");
        // A cancelled chooser returns null, which goes to the error branch below.
        File file = chooser.showDialog(new Stage());
		if(file != null) {
			cancel = false;
			// The callbacks set saveCompressed and cancel. Cancel is reset to false just before,
			// so an earlier cancel cannot abort this export.
			Dialogue.sendConfirm("Save as", "Do you want to save the files as .gz ?", yes -> saveCompressed = true, no -> saveCompressed = false, null, cancelled -> cancel = true, new ButtonType[] { ButtonType.YES, ButtonType.NO});
			if(cancel) {
				Dialogue.sendError("Error", "Please choose Yes / No", true);
				return;
			}
			// An earlier export leaves the bar bound to its task, and a bound value cannot be set.
			storeProgress.progressProperty().unbind();
			storeProgress.setProgress(0);
			int fileCount = Utilities.getFileCount(currentFileStore);
			Task<Void> task = new Task<Void>() {
			    // The file count and the store are captured once, before the task starts, so neither
			    // changes while files are being written.
			    final int totalStoreFiles = fileCount;
			    final int store = currentFileStore;
			    @Override
				protected Void call() throws Exception {
			        for (int i = 0; i < totalStoreFiles; i++) {
			            // Reporting i + 1 makes the last file push progress to exactly 1.0.
			            updateProgress(i + 1, totalStoreFiles);
			            byte[] data = null;
			            try {
			            	// A file that fails to load is left null and skipped, so one bad entry
			            	// does not stop the export.
			            	data = Utilities.getStoreFile(i, store);
						} catch (Exception e) { }
			            if(data != null) {
			            	if(saveCompressed) 
								 data = Utilities.getGzipped(data);			            	
			            	// Files are named by their index, with a .gz or .dat extension
			            	// depending on the choice made above.
			            	Utilities.writeFile(file.getAbsolutePath()+"/"+i+(saveCompressed ? ".gz" : ".dat"), data);
			            }
			        }
			        return null;
			    }
			};
			// The bar is bound to the task's progress so the worker thread never sets it directly.
			storeProgress.progressProperty().bind(task.progressProperty());
			// The listener sits on this task, so an earlier export does not report again.
			task.progressProperty().addListener(observable -> {
			    // The threshold sits just under 1.0 to tolerate floating-point rounding of the
			    // final progress value.
			    if (task.getProgress() >= 0.9999995) {
			    	Dialogue.sendInformation("Succes", "Succesfully exported to: "+file.getAbsolutePath()+"");
			    }
			});
			Thread th = new Thread(task);
			// As a daemon thread, the export will not keep the JVM alive if the window is closed.
			th.setDaemon(true);
			th.start();
		} else {
			Dialogue.sendError("Error", "No valid export directory has been detected.", true);
		}
	}
	
	/**
	 * Store 1 in the cache
	 */
	public void onModels() {
		refreshFileList(1);
	}
	
	/**
	 * Store 2 in the cache
	 */
	public void onAnimations() {
		refreshFileList(2);
	}
	
	/**
	 * Store 3 in the cache
	 */
	public void onSounds() {
		refreshFileList(3);
	}
	
	/**
	 * Store 4 in the cache
	 */
	public void onMaps() {
		refreshFileList(4);
	}
	
	/**
	 * Add missing names
	 */
	public void onUpdateKnown() {
		try {
			Parent root = FXMLLoader.load(getClass().getResource("known-names.fxml"));
			Stage stage = new Stage();
			stage.setTitle("Known names");
			stage.setScene(new Scene(root));
			stage.show();
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent we) {
					// Refreshing needs a loaded cache, so closing this window before one is loaded
					// changes nothing.
					if(Constants.cache != null)
						refreshArchiveList(currentFileSystem);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Save the selected store file
	 */
	public void onDumpStore() {
		int selected = listViewFiles.getSelectionModel().getSelectedIndex();
		saveAs(selected+".dat", Utilities.getStoreFile(selected, currentFileStore));
	}
	
	/**
	 * Replace the selected store file with a chosen file
	 */
	public void onReplaceStore() {
		FileChooser chooser = new FileChooser();
		File replacementFile = chooser.showOpenDialog(new Stage());
		if(replacementFile != null) {
			int selected = listViewFiles.getSelectionModel().getSelectedIndex();
			Utilities.replaceStoreFile(selected, replacementFile, currentFileStore);
			Dialogue.sendInformation("Succes", "Succesfully replaced "+selected);
		} else {
			Dialogue.sendError("Error", "No valid selection detected.", true);
		}
	}

	public void onAbout() {
		Dialogue.sendInformation("Credits", "Made by Quillwright from rune-server, special thanks to Dario for helping out");
	}
	
	/**
	 * Play the selected midi file
	 */
	public void onPlay() {
		byte[] data = null;
		try {
			// The list position is used as the file id in store 3. Any failure, including having
			// no selection, leaves data null and returns without playing.
			data = Utilities.getStoreFile(listViewFiles.getSelectionModel().getSelectedIndex(), 3);
		} catch (Exception e) { data = null; }
		// Without a sequencer, from a failed initialize, there is nothing to play on.
		if(data == null || sequencer == null)
			return;
		InputStream is = new ByteArrayInputStream(data);
		try {
			// If the sequence cannot be set, nothing is started, so no earlier sequence plays.
			sequencer.setSequence(is);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (InvalidMidiDataException e) {
			e.printStackTrace();
			return;
		}
		sequencer.start();
	}
	
	/**
	 * Stop the selected midi file
	 */
	public void onStop() {
		if(sequencer != null)
			sequencer.stop();
	}

	public void onFonts() {
		refreshArchiveList(1);
	}
	
}
