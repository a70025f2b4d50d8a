/*
 * Drives the device list screen. A background JavaFX Service runs the Bluetooth scanner again and
 * again, and the scanner reports devices through the listener methods here. Each listener method
 * posts its change to bluetoothDevices, the table's backing list, through Platform.runLater, so
 * the list changes on the FX thread. Pressing connect cancels the scan and connects on a new
 * thread. The connection callbacks from the base class then sync the time, switch tabs and start
 * the live view, or on disconnect reset the screen and restart the scan. Button states are
 * bindings on the table selection and the base class's connection flags.
 */
package de.eltetia.livetec.ecg.desktop.device;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.AbstractController;
import de.eltetia.livetec.ecg.desktop.MainController;
import de.eltetia.livetec.ecg.desktop.dialog.FXOptionPane;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;
import de.eltetia.livetec.ecg.desktop.patientinfo.PatientInfoController;
import de.eltetia.livetec.ecg.desktop.records.RecordingService;
import de.eltetia.livetec.ecg.desktop.records.RecordsTableController;
import de.livetec.ecg.connect.scanner.LiveECGScanner;
import de.livetec.ecg.connect.scanner.LiveECGScannerListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.BoxBlur;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceViewController extends AbstractController implements LiveECGScannerListener {
	/**
     * Logger for this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(DeviceViewController.class);

    private static DeviceViewController instance;

    /**
     * If called before the FXML loader has run initialize, this creates a plain controller with no
     * injected controls. initialize later replaces it with the loaded one.
     */
    public static DeviceViewController getInstance() {
		if (null == instance){
			instance = new DeviceViewController();
		}
	return instance;
	}
    /**
     * Polling scanner service.
     */
    private ScannerService scanService;
    /**
     * Date format for displaying the last seen date.
     */
    @Deprecated
    private static final DateFormat LAST_SEEN_DATE_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Connect button
     */
 	@FXML
    public Button connectButton;
	
    /**
     * Records button
     */
    @FXML
    public Button recordsButton;

    /**
     * Device Info Label
     */
    @FXML
    public Label deviceInfoLabel;
    
    /**
     * Object holding currently visible devices.
     */
    @FXML
    private TableView<BluetoothDevice> deviceTableView;
    
    /**
     * Progress bar displaying the scanner state.
     */
    @FXML
    private ProgressBar progressBar;

    /**
     * Progress label.
     */
    @FXML
    private Label progressLabel;
    
    private PatientInfoController patientInfoController;

    @Deprecated
    public void setPatientInfoController(PatientInfoController patientInfoController) {

        this.patientInfoController = patientInfoController;
    }
    
    /**
     * Bluetooth devices.
     */
    public final ObservableList<BluetoothDevice> bluetoothDevices = FXCollections.observableArrayList();
    
	@Override
	public void initialize(final URL url, final ResourceBundle resourceBundle) {
		super.initialize(url, resourceBundle);
		// From here on, getInstance returns this FXML-loaded controller, not any earlier plain
		// instance.
		instance = this;
		//scan for devices
		scanService = new ScannerService();
		// Scanning begins as soon as the view loads. The service's success handler keeps
		// restarting it while no device is connected.
		scanService.start();
		
		//sets name for empty TableView
		deviceTableView.setPlaceholder(model.getTableViewPlaceholder().get());
		//bind TableView to GUIModel-list
		deviceTableView.setItems(bluetoothDevices);
		
		//number of tableview columns
		final int tableSize = deviceTableView.getColumns().size();
		// Each column's cell value is read from the BluetoothDevice property named by the column's
		// id, so column ids must match property names such as friendlyName.
		int counter = 1;
		final double size = 1 / (double) tableSize;
		for (final TableColumn<BluetoothDevice, ?> tableColumn : deviceTableView.getColumns()) {
			tableColumn.setCellValueFactory(new PropertyValueFactory(tableColumn.getId()));
			if (counter != tableSize) {
				tableColumn.prefWidthProperty().bind(deviceTableView.widthProperty().multiply(size));
			} else {
				// Each column gets 1/n of the table width, and the last one gets 1/250 of the
				// width less. With 4 columns and a 1000 px table, the first three get 250 px and
				// the last 246 px, 996 in total.
				tableColumn.prefWidthProperty().bind(deviceTableView.widthProperty().multiply(size - (1.0 / 250.0)));
			}
			counter++;
		}
        
		final BooleanBinding deviceSelected = deviceTableView.getSelectionModel().selectedItemProperty().isNotNull();
        // Connect is enabled only while no device is connected, a row is selected and no
        // connection is in progress.
        connectButton.disableProperty().bind(
        							deviceConnected.or(deviceSelected.not())
        							.or(deviceInProgress)
        	);
        // The records window can only be used, and closed, while a recorder is connected.
        recordsButton.disableProperty().bind(deviceConnected.not());
        
        //Bind the progress bar properties to the scanner service ones
        progressBar.visibleProperty().bind(scanService.runningProperty());
        // The task reports -1/-1 while scanning, which shows the bar as indeterminate. When the
        // scan ends it reports MAX_VALUE/MAX_VALUE, which is 1.0, a full bar.
        progressBar.progressProperty().bind(scanService.progressProperty());
        progressBar.setStyle("-fx-accent: #D66F2C;");
	}

    /**
     * Called when connect button is clicked
     */
    public void connectButtonOnClick() {
    	
    	//Begins by cancelling a possibly running scan
    	scanService.cancel();
    	
    	//Gets the desired device
    	final BluetoothDevice selectedDevice = deviceTableView.getSelectionModel().getSelectedItem();
    	
    	// The scan is cancelled before the null check, so it stops even when no row is selected.
    	if (selectedDevice != null){ 

    		final Thread thread = new Thread(new Runnable() {
    	          @Override
    	          public void run() {
    	        	  // Runs on its own thread so the FX thread is not held while
    	        	  // ConnectionManager connects.
    	        	  ConnectionManager.getInstance().connect(selectedDevice.getHardwareAddress());    	
    	          }
    	        });
    	        thread.start();
    		logger.trace("After connect button clicked");
    	}
    	
    }

    /**
     * Callback for device scan finished event
     */
    private void onDeviceScanFinished() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

            	// The label is cleared only if it still shows the search text, so text that
            	// another step put there is kept.
            	if (progressLabel.getText().equals(model.getString("status.searchDevices"))) {
            		
                    progressLabel.setText("");
                }
            }
        });
    }

    /**
     * Callback for start devices scan event
     */
    private void onDeviceScanStarted() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(model.getString("status.searchDevices"));
            }
        });
    }
    
    /**
     * If a new device is discovered it will be added to the devices list, and other way it will handle with the updates of the devices to desplay.
     * The devices will be identify by bluetoothAddress 
     *
     * @param bluetoothAddress	bluetooth device address
     * @param friendlyName		device name
     */
    public void onDeviceFound(final String bluetoothAddress, final String friendlyName) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                
                // The selection is captured first so it can be restored after a new row is added
                // to the list.
                BluetoothDevice selectedDevice = deviceTableView.getSelectionModel().getSelectedItem();
                
                for (final BluetoothDevice device : bluetoothDevices) {
                    // Addresses are compared without regard to case. A known device gets a new
                    // time and name, even a null name, and the method returns without adding a
                    // row.
                    if (device.getHardwareAddress().equalsIgnoreCase(bluetoothAddress)) {
                        // update
                        device.setLastSeen(LAST_SEEN_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
                        device.setFriendlyName(friendlyName);
                        //keep selection
						return;
                    }
                }
                
                //If device was not found, add it
                final BluetoothDevice device = new BluetoothDevice(bluetoothAddress);
                // A new device with a null name is not added. Its later sightings take this branch
                // again until a name arrives.
                if(friendlyName != null){
                    device.setFriendlyName(friendlyName);
                    device.setLastSeen(LAST_SEEN_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
                    bluetoothDevices.add(device);
                }
                // Selects the row captured at the start again, by object, after the list has
                // changed.
                deviceTableView.getSelectionModel().select(selectedDevice);
                }
            });
    }
    
    /**
     * @param btAddr	bluetoothAddress
     * @param patientFile patient info file
     */
    public void onPatientReady(final String btAddr, final byte[] patientFile) {
        // patientFile must not be null. Parsing runs on the calling thread, and only the list
        // lookup is posted to the FX thread.
        logger.debug("Got patient info, length={}", patientFile.length);

        final String displayName = getPatientDisplayName(patientFile);

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // If no listed device has this address, the parsed name is dropped.
                for (final BluetoothDevice device : bluetoothDevices) {
                    if (device.getHardwareAddress().equalsIgnoreCase(btAddr)) {
                        // update
                        device.setPatientName(displayName);
                        // keep selection
                        return;
                    }
                }
            }
        });

    }
    
    /**
     * Updates last seen time and name of a known device.
     * 
     * @param btAddr	Bluetooth Address
     * @param friendlyName	device name
     */
    
    public void onDeviceUpdate(final String btAddr, final String friendlyName) {
    	
    	Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Unlike onDeviceFound, an address that is not in the list is ignored here and
                // never added.
                for (final BluetoothDevice device : bluetoothDevices) {
                    if (device.getHardwareAddress().equalsIgnoreCase(btAddr)) {
                        // update
                        device.setLastSeen(LAST_SEEN_DATE_FORMAT.format(new Date(System.currentTimeMillis())));
                        device.setFriendlyName(friendlyName);
                        // keep selection
                        return;
                    }
                }
                            
            }
        });
    }
    
    /**
     * Called when connection to device was lost.
     * 
     * @param btAddr	Bluetooth Address
     */
    public void onDeviceLost(final String btAddr) {
    	
    	Platform.runLater(new Runnable() {

			@Override
			public void run() {
				
				removeDeviceFromBluetoothDevicesList(btAddr);				
			}
    		
    	});
    	
    }
    
    /**
     * Must run on the FX thread, which is why both callers post it through runLater. It removes
     * only the first match.
     */
    private void removeDeviceFromBluetoothDevicesList(final String btAddr) {
    	
    	logger.trace("Trying to remove device from list, btAddr={}", btAddr);
    	
    	BluetoothDevice selectedDevice = null;
    	
		for (BluetoothDevice device : bluetoothDevices) {
			if (device.getHardwareAddress().equalsIgnoreCase(btAddr)) {
				
				selectedDevice = device;
				// The match is removed after the loop ends, because removing it while iterating
				// the list would throw ConcurrentModificationException.
				break;
			}
		}
		
		if (null != selectedDevice) {
			logger.trace("Removing device from list, btAddr={}", btAddr);
			bluetoothDevices.remove(selectedDevice);
		}
    }
    
    private String getPatientDisplayName(final byte[] patientFile) {

        try {

            // For first_name=A and last_name=B the result is "A B". A missing key yields null,
            // which throws at equals(), and the catch then returns "".
            final Map<String, String> infoMap = RecordingService.parseDotInfo(new ByteArrayInputStream(patientFile));

            final String lastName = infoMap.get("last_name");
            final String firstName = infoMap.get("first_name");
            
            /*
             * If first name or last name not present, the device returns "(null)" values 
             */
            if (lastName.equals("(null)") || firstName.equals("(null)")) {
            	return "";
            }

            return String.format("%s %s", firstName, lastName);

        }
        catch (Exception e) {
            logger.error("Error getting patients display name, message=" + e.getMessage(), e);
            return "";
        }
    }
    
    /**
     * If any error occurs, remove device from GUIModel list
     * @param btAddr	Bluetooth Address
     * @param e	the error
     */
    public void onError(final String btAddr, Exception e){
    	
    	// The failing device is dropped from the list, and a later scan can add it back.
    	logger.error("Device scan error occured, e=" + e.getMessage(), e);
    	
    	Platform.runLater(new Runnable() {

			@Override
			public void run() {
				removeDeviceFromBluetoothDevicesList(btAddr);
			}
		});
    	
    }

    public void closeAppOnClick() {
		MainController.getInstance().onCloseWorkAround();
	}
    
    /**
     * Event when connection established
     */
    @Override
    public void onConnected() {
    	
    	super.onConnected();
    	
    	// Sets the label from the list entry whose address is the connected remote's.
    	updateDeviceInfoWithPatientsName(ConnectionManager.getInstance().getRemote().getBtAddr());
    	
    	final Thread thread = new Thread(new Runnable() {
	        @Override
	        public void run() {
		    	final ConnectionManager connectionManager = ConnectionManager.getInstance();
	    		// The command request is sent only if setting the time did not throw. A failure of
	    		// the command alone is logged separately and does not affect the time sync.
	    		try {
	    			connectionManager.setCurrentTime();
	    			try {
	    				connectionManager.sendCommandRequest(7);
	    			} catch (Exception e) {
	    				logger.error("Error setting recorder to: start initialization, message=" + e.getMessage(), e);
	    			}
	    		} catch (Exception e) {
	    			logger.error("Error setting/syncing time, message=" + e.getMessage(), e);
	    		}
	        }
    	});
    	
    	thread.start();
    	
    	// Runs on the calling thread right after the background thread starts, without waiting for
    	// it. The live view changes its nodes, so it is started on the FX thread.
    	MainController.getInstance().switchTab(1);
    	Platform.runLater(new Runnable() {
    		@Override
    		public void run() {
    			MainController.getInstance().liveViewController.startStopButtonClick();
    		}
    	});

    }
    
	@Override
	public void onDisconnected() {
		
		super.onDisconnected();
		// Posted through runLater, so the label resets on the FX thread.
		updateDeviceInfo(model.getString("label.deviceInfo"));
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				MainController.getInstance().switchTab(0);
				clearInfoBox();
				connectionLostPopUp();
			}

		});
		// Set on the calling thread, not inside the posted runnables.
		MainController.getInstance().firstInit = true;
		
		// Posted after the runnable that shows the popup, so the scan restarts only once that
		// runnable has returned. restart also works after the scan was cancelled on connect.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				scanService.restart();
			}

		});
	}
    
    /**
     * Event when connection is being established
     */
    @Override
    public void onConnecting(){
    	super.onConnecting();
    	Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Clears the search text so it does not stay visible during connection.
				progressLabel.setText("");
			}

		});
    	updateDeviceInfo("...");
    }
    
    @Override
    public void onStopping(){
    	super.onStopping();
    	updateDeviceInfo("...");
    }
    
    private void updateDeviceInfoWithPatientsName(final String btAddr) {
    	/*
    	 * Get name from bt address
    	 */
    	for (final BluetoothDevice bluetoothDevice : bluetoothDevices) {
			final String addr = bluetoothDevice.getHardwareAddress();
			// Unlike the other lookups, this match is exact and case-sensitive.
			if (null != addr && addr.equals(btAddr)) {
				// For address "001122334455" this shows the patient name followed by "(4455)".
				// Before any patient info arrives the name is null, so the label reads "null
				// (4455)". The address must have at least 4 characters.
				updateDeviceInfo(bluetoothDevice.getPatientName() + " (" + addr.substring(addr.length() - 4, addr.length()) + ")" );
				return;
			}
		}
		
		// Used when the connected address is not in the list.
		updateDeviceInfo("Livetec IntelliECG");
		
    }
    
    private void clearInfoBox(){
		MainController.getInstance().infoBoxPatientsName.setText("");
		MainController.getInstance().infoBoxPatientsBirthday.setText("");
		MainController.getInstance().infoBoxStartDate.setText("");
	}

	public void showRecordsTable() throws Exception {

        final Window currentWindow = connectButton.getScene().getWindow();

        final Stage stage = new Stage(StageStyle.UNDECORATED);
        stage.setTitle(model.getString("label.availableRecordings"));
        stage.initOwner(currentWindow);
        stage.initModality(Modality.WINDOW_MODAL);

		ResourceBundle bundle;
		// The properties file for the current language must exist on the classpath. Otherwise the
		// stream is null and PropertyResourceBundle throws.
		try (InputStream inputStream = this.getClass().getResourceAsStream("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties")) {
			bundle = new PropertyResourceBundle(inputStream);
		}
		
		URL url = this.getClass().getResource("/de/eltetia/livetec/ecg/desktop/records/recordsTable.fxml");
		FXMLLoader loader = new FXMLLoader(url, bundle);
        Pane recordsPanel = loader.load();
        RecordsTableController recordsTableController = loader.getController();
        
        recordsTableController.setPatientInfoController(patientInfoController);

        // Blurs the main window behind the modal. Nothing in this method removes the blur.
        connectButton.getScene().getRoot().setEffect(new BoxBlur());
        Scene scene = new Scene(recordsPanel, 1024, 260);
        stage.setScene(scene);
        
        stage.getScene().getStylesheets().add("generalFontSize.css");
        // Positioning happens after show, because the stage's width and height are only known once
        // it is shown.
        stage.show();

        // Centres the window: with the owner at x=100 and width 1200, and a stage 1024 wide, x =
        // 100 + (1200 - 1024) / 2 = 188.
        stage.setX(currentWindow.getX() + (currentWindow.getWidth() - stage.getWidth()) / 2d);
        stage.setY(currentWindow.getY() + (currentWindow.getHeight() - stage.getHeight()) / 2d);
	}


   public void updateDeviceInfo (final String deviceInfo) {
	   
	   // Can be called from any thread, because the label change is posted to the FX thread.
	   Platform.runLater(new Runnable() {

			@Override
			public void run() {
				deviceInfoLabel.setText(deviceInfo);
			}

		});
	   
   }

	@FXML
	private void confirmBTdeactivated(){

		String confirm;
		
		// The os.name system property chooses between the Windows and non-Windows dialog texts.
		if(System.getProperty("os.name").startsWith("Windows")){
			confirm = model.getString("dialog.confirmBTDisabledWindows");
		} else {
			confirm = model.getString("dialog.confirmBTDisabled");
		}
		final Stage stage = new Stage(StageStyle.UTILITY);
				
		
		String message = "";
		message += confirm + "\n";

		String title;
		if(System.getProperty("os.name").startsWith("Windows")){
			title = model.getString("dialog.confirmBTDisabledShortWindows");
		} else {
			title = model.getString("dialog.confirmBTDisabledShort");
		}
		
        FXOptionPane.showInfoDialog(
                stage,
                message,
                title,
                false
        );
        
        // The program exits once showInfoDialog returns.
        MainController.getInstance().allExit();
	}
    
	@FXML
	private void connectionLostPopUp(){

		String	confirm = model.getString("dialog.confirmConnectionLost");
		final Stage stage = new Stage(StageStyle.UTILITY);
				
		
		String message = "";
		message += confirm + "\n";

		String title;
		title = model.getString("dialog.confirmConnectionLost");
		
        FXOptionPane.showInfoDialog(
                stage,
                message,
                title,
                false
        );
        
        
	}
	

    /**
     * Polls for devices; restarts the scan after it finished while not connected.
     */
    private class ScannerService extends Service<Void> {

        public ScannerService() {
            // A failed scan is only logged and not restarted, so polling stops until
            // onDisconnected restarts it.
            setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(final WorkerStateEvent workerStateEvent) {
                    logger.error("Device scan failed.");
                }
            });
            setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(final WorkerStateEvent workerStateEvent) {
                    logger.trace("Finished device scan.");
                    // deviceConnected comes from the base class. While it is true, a finished scan
                    // is not restarted.
                    if (!deviceConnected.getValue()) {
                        logger.debug("Not connected, restarting device scan.");
                        ScannerService.this.restart();
                    }
                }
            });
        }

        @Override
        protected Task<Void> createTask() {
            return new Task<Void>() {
                @Override
                protected Void call() {
                    // Visual feedback while scan is ongoing
                    updateProgress(-1, -1);
                    // Runs the scan on the service's worker thread. ScannerRunnable catches its
                    // own exceptions, so the task normally succeeds and is restarted; after a
                    // start refused for Bluetooth being off it is not.
                    new ScannerRunnable().run();
                    updateProgress(Double.MAX_VALUE, Double.MAX_VALUE);
                    return null;
                }
            };
        }
    }
    
    private class ScannerRunnable implements Runnable {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {

        	final LiveECGScanner scanner = ConnectionManager.getInstance().getScanner();

        	try {
        		// Passes this controller as the scanner's listener, so onDeviceFound and the other
        		// callbacks are called from the scanner, not from the FX thread.
        		final boolean result = scanner.startScan(DeviceViewController.this);

        		logger.trace("Starting device scan, status={}", result);

        		// false is treated as Bluetooth being powered off. The dialog call is posted to
        		// the FX thread, and the scan-finished callback is skipped. It runs before the
        		// service hears of this task's success, so it drops the restart first: one notice
        		// stays until answered, then the program exits.
        		if (!result) {
        			logger.error("Bluetooth device powered off");
        			Platform.runLater(new Runnable(){

        				@Override
        				public void run() {
        					scanService.setOnSucceeded(null);
        					confirmBTdeactivated();					
        				}

        			});
        		} else {
        			onDeviceScanStarted();

        			try {
        				// Blocks the service's worker thread until the scanner finishes.
        				// Cancelling the service interrupts this wait, and it is logged.
        				scanner.join();
        			}
        			catch (InterruptedException e) {
        				logger.error("Interrupted device scan");
        			}

        			logger.trace("Finished device scan");

        			// Also reached after an interrupted join, so the search label is cleared in
        			// that case too.
        			onDeviceScanFinished();
        		}
        	}
        	catch (Exception e) {
        		logger.error("BluetoothStateException: " + e.getMessage(), e);	
        	}
        }
    }
    
	public void updatePatientName(String device, String patientName){
		for (final BluetoothDevice bluetoothDevice : bluetoothDevices) {
			// The match here is exact, and every matching entry is updated. The change is made on
			// the caller's thread, not posted to the FX thread.
			if(bluetoothDevice.getHardwareAddress().equals(device)){
				bluetoothDevice.setPatientName(patientName);
			}
		}
		
	}
	
}
