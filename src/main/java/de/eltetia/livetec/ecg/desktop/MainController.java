/*
 * JavaFX controller for the main window. It turns the tab labels into icons with tooltips, binds
 * tab enablement and the recording indicator to the inherited deviceConnected and isRecording
 * properties, and starts or stops the live view as the selected tab changes. The language menu
 * records a language code that is saved only on exit. The close paths (onClose, onCloseWorkAround
 * and shutDownAndStartRecording) use dialogs to ask whether to send changed patient data or start
 * a recording before disconnecting, and most of them end in allExit, which terminates the JVM.
 */
package de.eltetia.livetec.ecg.desktop;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.device.DeviceViewController;
import de.eltetia.livetec.ecg.desktop.dialog.FXOptionPane;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;
import de.eltetia.livetec.ecg.desktop.liveview.LiveViewController;
import de.eltetia.livetec.ecg.desktop.patientinfo.PatientInfoController;
import de.eltetia.livetec.ecg.desktop.records.DeviceInformationController;
import de.eltetia.livetec.ecg.desktop.records.RecordingService;
import de.eltetia.livetec.ecg.desktop.records.RecordsTableController;
import de.livetec.ecg.connect.DataPointFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController extends AbstractController {

    private static final Logger       logger              = LoggerFactory.getLogger(MainController.class);
    private static MainController     instance            = null;

    @FXML
    private Tab                       liveTab;
    @FXML
    private Tab                       infoTab;
    @FXML
    private Tab                       connectionTab;
    @FXML
    private TabPane                   mainTabPane;

    /**
     * Filled by FXML's nested-controller convention; updateDeviceInfo falls back to
     * DeviceViewController.getInstance() if it is still null.
     */
    @FXML
    private DeviceViewController      deviceViewController;

    @FXML
    public DeviceInformationController deviceInformationController;

    @FXML
    public PatientInfoController      patientInfoController;

    @FXML
    public RecordsTableController     recordsTableController;

    @FXML
    public LiveViewController         liveViewController;

    @FXML
    public MenuItem menuExitItem;
    /**
     * Each language entry carries its language code as userData, which initialize and
     * handleMenuItemLanguage compare against the code held by LanguageFile.
     */
    @FXML
    public CheckMenuItem menuEntryEnglish;
    @FXML
    public CheckMenuItem menuEntryGerman;
    @FXML
    public CheckMenuItem menuEntryItalian;
    @FXML
    public CheckMenuItem menuEntryCzech;
    @FXML
    public CheckMenuItem menuEntrySpanish;
    @FXML
    public CheckMenuItem menuEntryFrench;
    @FXML
    public CheckMenuItem menuEntryCroatian;
    @FXML
    public CheckMenuItem menuEntryHungarian;
    @FXML
    public CheckMenuItem menuEntryDutch;
    @FXML
    public CheckMenuItem menuEntryPolish;
    @FXML
    public CheckMenuItem menuEntryPortuguese;
    @FXML
    public CheckMenuItem menuEntryPortugueseBrazil;
    @FXML
    public CheckMenuItem menuEntryRomanian;
    @FXML
    public CheckMenuItem menuEntryRussian;
    @FXML
    public CheckMenuItem menuEntrySurinamese;
    @FXML
    public CheckMenuItem menuEntryTurkish;

    @FXML
    public Label          infoBoxPatientsName;
    @FXML
    public Label          infoBoxPatientsBirthday;
    @FXML
    public Label          infoBoxStartDate;
    /**
     * These recording-state nodes get their visibility only through bindings in initialize;
     * nothing in this class assigns the patient name, birthday or start-date labels.
     */
    @FXML
    public Label          infoBoxRecordingStateRecording;
    @FXML
    public Label          infoBoxRecordingStateNotRecording;
    @FXML
    public Rectangle      infoBoxRecordingStopped;
    @FXML
    public Circle infoBoxRecording;

    public static MainController getInstance() {
        if (null == instance) {
            instance = new MainController();
        }
        return instance;
    }

    /**
     * Stays true until the tab at index 1 is first entered while connected, and is passed to
     * sendAutoGainRequestFirstInit both there and on shutdown.
     */
    public boolean firstInit = true;

    /**
     * Holds the chosen language code, which is written to LanguageFile only in allExit, so dialogs
     * keep using the current language until the next start.
     */
    private String languageToChange;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        instance = this;
        // TAB defaults
        initTabStyle(connectionTab, "/nav_ic_bluetooth.png");
        // initTabStyle loads each icon from the classpath root and must run before any code that
        // relies on the tab's visible text, which it clears.
        initTabStyle(liveTab, "/nav_ic_chart.png");
        initTabStyle(infoTab, "/nav_ic_info.png");

        // Tab property binding
        liveTab.disableProperty().bind(deviceConnected.not());
        // Bound rather than set directly, so both tabs stay disabled whenever no device is
        // connected; calling setDisable on a bound property throws.
        infoTab.disableProperty().bind(deviceConnected.not());

        // Connected Device InfoBox on top
        infoBoxRecording.visibleProperty().bind(deviceConnected.and(isRecording));
        // Exactly one indicator pair shows while connected (the circle and label when recording,
        // the rectangle and label otherwise), and neither shows when disconnected.
        infoBoxRecordingStateRecording.visibleProperty().bind(deviceConnected.and(isRecording));
        infoBoxRecordingStopped.visibleProperty().bind(deviceConnected.and(isRecording.not()));
        infoBoxRecordingStateNotRecording.visibleProperty().bind(deviceConnected.and(isRecording.not()));

        // Index 1 is handled as the live-view tab. Example: moving from 0 to 1 while connected
        // calls startStopButtonClick, then sends the auto-gain request with firstInit (true the
        // first time), and then clears firstInit. Moving from 1 to any tab while liveViewIsActive
        // calls startStopButtonClick again.
        mainTabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observableValue, Number jumpFromTabNumber,
                    Number jumpToTabNumber) {
                logger.trace("Nummer 1: " + jumpFromTabNumber + " Nummer 2: " + jumpToTabNumber);
                if (jumpToTabNumber.equals(1) && liveViewController.deviceConnected.getValue()) {

                    liveViewController.startStopButtonClick();
                    // The auto-gain request is sent only when arriving from index 0; arriving from
                    // another tab still calls startStopButtonClick and still clears firstInit.
                    if(jumpFromTabNumber.equals(0)) {
                        liveViewController.sendAutoGainRequestFirstInit(firstInit);
                    }
                    firstInit = false;
                }

                if(jumpFromTabNumber.equals(1) && liveViewController.liveViewIsActive.getValue()) {
                    liveViewController.startStopButtonClick();
                }
            }
        });
        deviceViewController.setPatientInfoController(patientInfoController);

        languageToChange = LanguageFile.getInstance().getLanguage();
        // All language entries share one parent menu, and each item is cast to CheckMenuItem, so a
        // plain MenuItem added to that menu would throw ClassCastException here.
        for (MenuItem entry : menuEntryEnglish.getParentMenu().getItems()) {
            ((CheckMenuItem) entry).setSelected(languageToChange.equals(entry.getUserData()));
        }
    }

    // Menu items
    @FXML
    public void handleMenuItemExit(ActionEvent event) {
        // Goes through the confirmation dialog rather than straight to allExit; the boolean result
        // is ignored.
        onCloseWorkAround();
    }

    /**
     * Keeps the language of the chosen entry (its userData) for the next start, leaves only that
     * entry checked and tells the user that the change needs a restart.
     */
    @FXML
    public void handleMenuItemLanguage(ActionEvent event) {
        CheckMenuItem chosenEntry = (CheckMenuItem) event.getSource();
        languageToChange = (String) chosenEntry.getUserData();
        // Clearing every other entry makes the check items act like a radio group, and clicking
        // the already-checked entry still leaves it checked.
        for (MenuItem entry : chosenEntry.getParentMenu().getItems()) {
            ((CheckMenuItem) entry).setSelected(entry == chosenEntry);
        }
        // The confirmation text is read in the current language, not the chosen one, because
        // LanguageFile changes only on exit.
        confirmChangeLanguage();
    }

    @FXML
    public void handleMenuItemAbout(ActionEvent event) {

        Properties properties = new Properties();

        // These defaults stay empty if reading version.properties fails, so the dialog still
        // opens, with blank parts.
        String version = "";
        String description = "";
        String organization = "";
        String date = "";

        try (InputStream inputStream = getClass().getResource("/version.properties").openStream()) {
            properties.load(inputStream);
            version = properties.getProperty("project_version");
            description = properties.getProperty("description");
            organization = properties.getProperty("organization");
            date = properties.getProperty("build.date");
        } catch (IOException e) {
            logger.error("Error reading file 'version.properties'", e);
        }

        Stage stage = new Stage(StageStyle.TRANSPARENT);

        String message = "";
        message += organization + "\n";
        message += description + "\n";
        // German shows the build date as stored; every other language shows it after
        // RecordingService.getEnglishDate converts it.
        if(LanguageFile.getInstance().getLanguage().equals("de")) {
            message += "Version " + version + " / " + date + "\n";
        } else {
            message += "Release " + version + " / " + RecordingService.getEnglishDate(date) + "\n";
        }

        String title = model.getString("dialog.about");
        FXOptionPane.showMessageDialog(stage, message, title);
    }

    // Helpers

    private void initTabStyle(Tab tab, String iconPath) {
        tab.setGraphic(new ImageView(new Image(getClass().getResourceAsStream(iconPath))));
        // The tooltip must take the text before it is cleared, or the tab would be left with
        // neither a label nor a tooltip.
        tab.setTooltip(new Tooltip(tab.getText()));
        tab.setText("");
    }



    private void confirmChangeLanguage () {

        Properties properties = new Properties();
        String confirm = "";

        // The body text comes straight from the bundle file for the current language, while the
        // title comes from model; on an IOException the body is empty.
        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            confirm = properties.getProperty("dialog.confirmLanguageChange");
        } catch (IOException e) {
            logger.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }

        Stage stage = new Stage(StageStyle.UTILITY);


        String message = "";
        message += confirm + "\n";


        String title = model.getString("dialog.confirmLanguageChangeTitle");
        FXOptionPane.showMessageDialog(stage, message, title);
    }

    /**
     * Returns true only for YES; NO, CANCEL and any other result give false.
     */
    private boolean startRecordingOnClosePopUp () {
        boolean response = false;

        Properties properties = new Properties();
        String confirm = "";

        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            confirm = properties.getProperty("dialog.confirmStartRecordingOnClose");
        } catch (IOException e) {
            logger.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }

        Stage stage = new Stage(StageStyle.UTILITY);


        String message = "";
        message += confirm + "\n";


        String title = model.getString("dialog.confirmStartRecordingOnCloseTitle");
        switch (FXOptionPane.showConfirmDialog(stage, message, title, model)) {
            case YES:
                response = true;
                break;
            case NO:
                response = false;
                break;
            case CANCEL:
                response = false;
                break;

        }
        return response;
    }

    public boolean sendChangedPatientDataOnClosePopUp () {
        boolean response = false;

        Properties properties = new Properties();
        String confirm = "";

        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            confirm = properties.getProperty("dialog.confirmSendPatientDataOnClose");
        } catch (IOException e) {
            logger.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }

        Stage stage = new Stage(StageStyle.UTILITY);
        // Unlike the other prompts, this stage is application-modal.
        stage.initModality(Modality.APPLICATION_MODAL);

        String message = "";
        message += confirm + "\n";


        String title = model.getString("dialog.confirmSendPatientDataOnCloseTitle");
        switch (FXOptionPane.showConfirmDialog(stage, message, title, model)) {
            case YES:
                response = true;
                break;
            case NO:
                response = false;
                break;
            case CANCEL:
                response = false;
                break;
        }
        return response;
    }


    /**
     * Selecting a tab fires the selection listener from initialize, so switching to index 1 also
     * starts the live view.
     */
    public void switchTab(int index) {
        logger.trace("Switching to tab={}", index);
        mainTabPane.getSelectionModel().select(index);
    }

    private boolean isRecording() {
        return isRecording.getValue();
    }

    /**
     * Compares the patient tab's fields with the patient-info file read from the device. Any
     * failure fetching or parsing the device data leaves its map null, and the method then reports
     * no change. Example: tab id "12" against device id "13" returns true; if both ids are null,
     * the check moves on to the name fields.
     */
    public boolean hasPatientDataChanged() {

        HashMap<String, String> dataFromPatientTab = patientInfoController.getPatientInfo();
        HashMap<String, String> dataFromBTDevice = null;

        try {
            DataPointFile patientInfo = ConnectionManager.getInstance().getPatientInfo();
            byte[] b = patientInfo.getFileContent();
            // parseDotInfo's result is cast to a HashMap without a check; a different Map type
            // would land in the catch and count as unchanged.
            dataFromBTDevice = (HashMap<String, String>) RecordingService.parseDotInfo(new ByteArrayInputStream(b));
        } catch (Exception e) {
            logger.error("Error parsing PatientInfo from device");

        }

        if (null == dataFromPatientTab || null == dataFromBTDevice) {
            return false;
        }
        if (null == dataFromPatientTab.get("id") && null != dataFromBTDevice.get("id")) {
            return true;
        }
        if (null != dataFromPatientTab.get("id") && !dataFromPatientTab.get("id").equals(dataFromBTDevice.get("id"))) {
            return true;
        }
        // From here on, the tab's values are dereferenced directly, so a missing first_name,
        // last_name, date_of_birth, sex or pace_maker key in the tab map throws
        // NullPointerException.
        if(!dataFromPatientTab.get("first_name").equals(dataFromBTDevice.get("first_name"))) {
            return true;
        }
        if(!dataFromPatientTab.get("last_name").equals(dataFromBTDevice.get("last_name"))) {
            return true;
        }
        if(!dataFromPatientTab.get("date_of_birth").equals(dataFromBTDevice.get("date_of_birth"))) {
            return true;
        }
        if(!dataFromPatientTab.get("sex").equals(dataFromBTDevice.get("sex"))) {
            return true;
        }
        if(!dataFromPatientTab.get("pace_maker").equals(dataFromBTDevice.get("pace_maker"))) {
            return true;
        }

        return false;
    }

    /**
     * Returns false when changed patient data was confirmed and its transmission failed, or when
     * the confirmed recording start failed; the user is told and the connection stays. Every other
     * path disconnects and returns true. justExit skips the changed-data prompt.
     * popUpAlreadyShown counts as the user having already agreed.
     */
    private boolean shutDownAndStartRecording(boolean justExit, boolean popUpAlreadyShown) {

        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // This value is passed to sendCommandRequest to request the recording start.
        final int StartRecordingId = 3;
        boolean writePatientDataSuccessful = true;
        // The changed-data prompt is considered only when justExit is false, a device is connected
        // and hasPatientDataChanged is true; a confirmed but failed transmission returns false
        // before anything is disconnected.
        if (!justExit && connectionManager.isConnected() && hasPatientDataChanged()) {
            // Short-circuit evaluation: when popUpAlreadyShown is true, the dialog is not shown at
            // all.
            boolean sendChangedPatientDataOnClosePopUp = popUpAlreadyShown || sendChangedPatientDataOnClosePopUp();
            if (sendChangedPatientDataOnClosePopUp) {
                writePatientDataSuccessful = patientInfoController.transmitPatientData(true);
                logger.debug("write patient data, successful? " + writePatientDataSuccessful);
                if (!writePatientDataSuccessful) {
                    return false;
                }
            }
        } else if (isRecording()) {
            writePatientDataSuccessful = patientInfoController.transmitPatientData(false);
            logger.debug("write patient data, successful? " + writePatientDataSuccessful);
        }

        // The start-recording question is asked only for a connected device that is not recording,
        // after any patient-data write has succeeded.
        if (connectionManager.isConnected() && !isRecording() && writePatientDataSuccessful) {
            boolean responseStartRec = startRecordingOnClosePopUp();
            if (responseStartRec) {
                // The auto-gain request goes out before the start command, using the current
                // firstInit value.
                liveViewController.sendAutoGainRequestFirstInit(firstInit);
                try {
                    connectionManager.sendCommandRequest(StartRecordingId);
                } catch (Exception e) {
                    logger.error("Error on recording start", e);
                    FXOptionPane.showMessageDialog(new Stage(StageStyle.UTILITY), model.getString("dialog.recordingStartedFailure"), model.getString("dialog.confirmStartRecordingOnCloseTitle"));
                    return false;
                }
            }
            connectionManager.disconnectAll();
        }
        connectionManager.disconnectAll();

        return true;
    }

    public boolean shutDownAndStartRecording() {
        // Runs the full flow: changed data is checked and the prompt is shown.
        return shutDownAndStartRecording(false, false);
    }

    public boolean shutDownAndStartRecording(boolean justExit) {
        return shutDownAndStartRecording(justExit, false);
    }

    public void allExit() {
        // The language is saved first so the next start uses it, and System.exit ends the JVM even
        // if non-daemon threads remain, so callers never get control back.
        LanguageFile.getInstance().setLanguage(languageToChange);
        ConnectionManager.getInstance().disconnectForExit();
        Platform.exit();
        System.exit(0);
    }

    public boolean patientInformationInvalid() {
        return patientInfoController.patientInformationInvalid();
    }

    public void switchForInvalidPatientInformation() {
        patientInfoController.switchForInvalidPatientInformation();
    }

    public void updateDeviceInfoPatientName(String patientName) {
        if (null == deviceInformationController) {
            deviceInformationController = DeviceInformationController.getInstance();
        }
        // Falls back to the controller's singleton when FXML did not inject one.
        deviceInformationController.updateDeviceInfoPatientName(patientName);
    }

    public void updateDeviceInfo(String deviceAddress, String patientName) {
        if (null == deviceViewController) {
            deviceViewController = DeviceViewController.getInstance();
        }
        // Shows only the last four characters of the address. Example: "00:11:22:33:44:55" with
        // name "Patient" gives "Patient (4:55)". An address shorter than four characters throws
        // StringIndexOutOfBoundsException.
        deviceViewController.updateDeviceInfo(patientName + " (" + deviceAddress.substring(deviceAddress.length() - 4, deviceAddress.length()) + ")");
        deviceViewController.updatePatientName(deviceAddress, patientName);
    }

    /**
     * Every branch of anotherOnClose and allExit ends in System.exit, so the first of these calls
     * that runs does not return. Without a connection the app exits at once. With unchanged data,
     * anotherOnClose runs. Otherwise the user is asked about sending data: declining leads to
     * anotherOnClose, and accepting leads to anotherOnClose only if the patient information is
     * valid, or else to the invalid-information handling.
     */
    public void onClose() {
        if(!ConnectionManager.getInstance().isConnected()) {
            allExit();
        }
        if(!hasPatientDataChanged()) {
            anotherOnClose();
        }
        if(!sendChangedPatientDataOnClosePopUp()) {
            anotherOnClose();
        }
        if (!patientInformationInvalid()) {
                anotherOnClose();
        } else {
            switchForInvalidPatientInformation();
        }

    }

    /**
     * When a recording is running, it exits without sending anything. Otherwise, if the user
     * agrees to start a recording, it sends the patient data and the auto-gain request (with
     * true), then the start command; a failed start shows a message but still disconnects and
     * exits. If the user declines, it just disconnects and exits.
     */
    private void anotherOnClose() {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        final int StartRecordingId = 3;
        if (isRecording()) {
            allExit();
        } else if (startRecordingOnClosePopUp()) {
            patientInfoController.transmitPatientData(false);
            liveViewController.sendAutoGainRequestFirstInit(true);
            try {
                connectionManager.sendCommandRequest(StartRecordingId);
            } catch (Exception e) {
                logger.error("Error on recording start", e);
                FXOptionPane.showMessageDialog(new Stage(StageStyle.UTILITY), model.getString("dialog.recordingStartedFailure"), model.getString("dialog.confirmStartRecordingOnCloseTitle"));
            }
            connectionManager.disconnectAll();
            allExit();
        } else {
            connectionManager.disconnectAll();
            allExit();
        }
    }

    /**
     * Asks for confirmation and then calls allExit without any patient-data or recording prompts;
     * in practice it returns only false, because allExit ends the process.
     */
    public boolean onCloseWorkAround() {
        if (onCloseWorkAroundPopUp()) {
            allExit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only for YES; NO, CANCEL and any other result give false.
     */
    private boolean onCloseWorkAroundPopUp() {
        boolean response = false;

        Properties properties = new Properties();
        String confirm = "";

        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            confirm = properties.getProperty("dialog.confirmCloseApplication");
        } catch (IOException e) {
            logger.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }

        Stage stage = new Stage(StageStyle.UTILITY);


        String message = "";
        message += confirm + "\n";


        String title = model.getString("dialog.confirmCloseApplicationTitle");
        switch (FXOptionPane.showConfirmDialog(stage, message, title, model)) {
            case YES:
                response = true;
                break;
            case NO:
                response = false;
                break;
            case CANCEL:
                response = false;
                break;

        }
        return response;
    }
}
