/*
 * Lists the recordings held by a connected ECG recorder in a table and decides how the user
 * continues with them. A background JavaFX Service reads the device's patient info file, parses it
 * into a key/value map, turns it into one Recording and posts it to the table on the FX thread. It
 * retries up to three times. Depending on the raw status code and the deleteRecordingsAllowed
 * feature, the user is either told and the application exits, or asked to proceed or abort.
 * Proceed hands the chosen recording to the PatientInfoController; abort stops the recorder and
 * deletes its recordings on a worker thread, then hands over default patient data.
 */
package de.eltetia.livetec.ecg.desktop.records;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.AbstractController;
import de.eltetia.livetec.ecg.desktop.MainController;
import de.eltetia.livetec.ecg.desktop.dialog.FXOptionPane;
import de.eltetia.livetec.ecg.desktop.features.FeatureFile;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;
import de.eltetia.livetec.ecg.desktop.patientinfo.PatientInfoController;
import de.livetec.ecg.connect.DataPointFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the recordings dialog window; its owner window must hold the main scene, because
 * the proceed and abort paths look up #mainTabPane there.
 */
public class RecordsTableController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(RecordsTableController.class);

    /**
     * Backing list of the table; it is only changed inside Platform.runLater, because the loading
     * code runs on a worker thread.
     */
    private final ObservableList<Recording> recordings = FXCollections.observableArrayList();


    @FXML
    public Button abortButton;
    @FXML
    public Button proceedButton;
    @FXML
    public TableView<Recording> recordingsTableView;
    @FXML
    public TableColumn<Recording, Boolean> selectedTableColumn;
    @FXML
    public Label indicatorLabel;
    /**
     * Must be set through setPatientInfoController before either button completes; the proceed and
     * successful-abort paths call it without a null check.
     */
    private PatientInfoController patientInfoController;
    /**
     * One instance is reused: restart cancels any running load and starts a new task, and its
     * retry counters live across those tasks.
     */
    private final Service<Map<String, String>> refreshRecordingsService = new RefreshRecordingsService();
    /**
     * True while the stop-and-delete worker runs; it feeds the button bindings, so it is set and
     * reset only on the FX thread.
     */
    private final BooleanProperty deletingInProgress = new SimpleBooleanProperty(false);

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Must run first so the inherited fields used below, such as deviceConnected,
        // resourceBundle and model, are ready.
        super.initialize(url, resourceBundle);
        // bindings
        final BooleanBinding notConnectedOrBusy = refreshRecordingsService.runningProperty().or(deviceConnected.not()
                .or(deletingInProgress));
        // Both buttons stay disabled while a load runs, while the deletion runs, or while no
        // device is connected, so neither action can start on a half-filled table.
        abortButton.disableProperty().bind(notConnectedOrBusy);
        proceedButton.disableProperty().bind(notConnectedOrBusy);
        // The loading label shows exactly while the Service is running, with no manual show or
        // hide calls.
        indicatorLabel.visibleProperty().bind(refreshRecordingsService.runningProperty());
        // strings:
        indicatorLabel.setText(resourceBundle.getString("record.loading"));
        // init table:
        recordingsTableView.setItems(recordings);
        // bind column width to table width and to cell factories of table columns
        int tableSize = recordingsTableView.getColumns().size();
        // Widths are shares of a table that counts tableSize + 0.25 units: selected takes 0.25,
        // startOfRecording 2.25, sex 0.75 and every other column 1. With 8 columns, size = 1/8.25
        // ≈ 0.121, so selected ≈ 3%, start ≈ 27%, sex ≈ 9% and the rest ≈ 12% each, summing to the
        // full width.
        int counter = 1;
        double selectRow = 0.25;
        double size = 1 / (tableSize + selectRow);
        for (TableColumn<Recording, ?> tableColumn : recordingsTableView.getColumns()) {
            // Each column's fx:id must equal a Recording property name, since the id is what
            // PropertyValueFactory looks up.
            tableColumn.setCellValueFactory(new PropertyValueFactory(tableColumn.getId()));
            // The else-if chain is checked in order, so a special id always wins; the
            // counter-based branches apply only to ordinary columns.
            if ("startOfRecording".equals(tableColumn.getId())) {
                tableColumn.prefWidthProperty().bind(
                        recordingsTableView.widthProperty().multiply(selectRow + 2) // compele size  + width for remain 'small' cloumn -> start of recording
                                .multiply(size)
                );
            } else if ("selected".equals(tableColumn.getId())) {
                tableColumn.prefWidthProperty().bind(
                        recordingsTableView.widthProperty().multiply(selectRow)
                                .multiply(size)
                );
            } else if ("sex".equals(tableColumn.getId())) {
                tableColumn.prefWidthProperty().bind(
                        recordingsTableView.widthProperty().multiply(0.75) 
                                .multiply(size)
                );
            } else if (counter != tableSize) {
                tableColumn.prefWidthProperty().bind(
                        recordingsTableView.widthProperty().multiply(size)
                );
            } else {
                // Only an ordinary column in last position gets this share, which is 0.007 of the
                // table width smaller, so that much width stays unallocated.
                tableColumn.prefWidthProperty().bind(
                        recordingsTableView.widthProperty().multiply(size - 0.007) 
                );
            }

            counter++;

        }
        // Replaces the value-only cell with an editable check box bound to the column's boolean
        // property.
        selectedTableColumn.setCellFactory(CheckBoxTableCell.forTableColumn(selectedTableColumn));
        // only one row can be selected at a time:
        recordingsTableView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Recording>() {

            @Override
            public void changed(ObservableValue<? extends Recording> observableValue, Recording oldRecording, Recording newRecording) {
                // The check box flags follow the row selection only while something is selected;
                // when the selection becomes null, no flag is changed.
                if (null != recordingsTableView.getSelectionModel().getSelectedItem()) {
                    if (null != oldRecording) {
                        oldRecording.setSelected(false);
                    }
                    if (null != newRecording) {
                        newRecording.setSelected(true);
                    }
                }
            }
        });
        // Called last, after the bindings exist, so the loading indicator and disabled buttons are
        // already in place when the first load starts.
        refreshRecordings();
    }

    private void onRefreshStarted() {
        // Called from the loader's worker thread; runLater keeps the list change on the FX thread
        // and queues it before this load's add, because runLater runs tasks in posting order.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                recordings.clear();
            }
        });
    }

    private void onRefreshFinished() {
        LOGGER.trace("Finished refreshing recordings");
    }

    /**
     * Treats a missing key and the literal strings "null" and "(null)" as absent; an empty string
     * counts as valid.
     */
    private boolean isRecordValid(String record) {
        if (null == record || "null".equals(record) || "(null)".equals(record)) {
            return false;
        } else {
            return true;
        }

    }
// If a parameter is 'null', it will be transformed to an empty String.

    private void onRecordFound(Map<String, String> result) {
        // Runs on the worker thread: every field is filled here and only the finished Recording
        // crosses to the FX thread.
        final Recording recording = (null != result.get("name")) ? new Recording(result.get("name")) : new Recording("");
        if (isRecordValid(result.get("id"))) {
            // An id of "0" is shown as an empty patient id, the same as an absent one.
            if ("0".equals(result.get("id"))) {
                recording.setPatientId("");
            } else {
                recording.setPatientId(result.get("id"));
            }
        } else {
            recording.setPatientId("");
        }

        if (isRecordValid(result.get("last_name"))) {
            recording.setSurName(result.get("last_name"));
        } else {
            recording.setSurName("");
        }

        if (isRecordValid(result.get("first_name"))) {
            recording.setGivenName(result.get("first_name"));
        } else {
            recording.setGivenName("");
        }

        if (isRecordValid(result.get("sex"))) {
            recording.setSex(result.get("sex"));
        } else {
            recording.setSex("");
        }

        // The pacemaker value is passed through unchecked, so it may be null.
        recording.setPacemaker(result.get("pace_maker"));

        // Unlike the name fields, these date and length fields check only for null, so "null"
        // strings reach the RecordingService converters.
        if (null != result.get("date_of_birth")) {
            recording.setDateOfBirth(RecordingService.getSortableDateOfBirth(result.get("date_of_birth")));
        } else {
            recording.setDateOfBirth("2000-01-01");
        }

        if (null != result.get("start_date")) {
            recording.setStartOfRecording(RecordingService.getStartOfRecording(result.get("start_date")));
        } else {
            recording.setStartOfRecording("2000-01-01/ 00:00 AM");
        }

        if (null != result.get("recording_length")) {
            recording.setLengthOfRecording(RecordingService.getLengthOfRecording(result.get("recording_length")));
        } else {
            recording.setLengthOfRecording("0,0 h");
        }

        // The raw status code is kept apart from the converted display status because the dialog
        // choice below compares raw codes; an absent status counts as "0".
        String status;
        if (null != result.get("recording_status")) {
            recording.setStatus(RecordingService.getStatus(result.get("recording_status")));
            status = result.get("recording_status");
        } else {
            recording.setStatus(RecordingService.getStatus("0"));
            status = "0";
        }
        
        // The start value must begin with an ISO date before a slash, as the default "2000-01-01/
        // 00:00 AM" does, because ageAtRecordingDate cuts at the first slash.
        recording.setAge(Integer.toString(ageAtRecordingDate(recording.getDateOfBirth(), recording.getStartOfRecording())));

        // The add and the info box update run on the FX thread after the clear that
        // onRefreshStarted posted.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                LOGGER.trace("Adding recording to table...");
                recordings.add(recording);
                fillPatientInfoBox(recording);

            }
        });
        // A recorder that is recording or holds a recording asks before the record is used.
        if ("1".equals(status)) {
            // Raw status "1" leads to the recording-in-progress dialog and "2" to the recorded
            // dialog; any other code shows the table without a dialog.
            onStatusRecording();
        } else if ("2".equals(status)) {
            onStatusRecorded();
        }

    }


    private void onStatusRecorded() {
        

        // A feature value of "0" allows no deletion: the user only gets a notice and the
        // application exits. Any other value, including an absent one, offers proceed or abort.
        if ("0".equals(FeatureFile.getInstance().getFeature("deleteRecordingsAllowed"))){
            Platform.runLater(new Runnable() {

            @Override
            public void run() {
                unreadRecordingPopUp(); 
            }
        });
        }else{
            // Dialogs must be built on the FX thread, and this method is reached from the loader's
            // worker thread.
            Platform.runLater(new Runnable() {

            @Override
            public void run() {
                boolean confirmResponse = confirmIfStatusIsRecordingRecorded(2);
                // doesn't stop recording if 'proceed' button was clicked, recording continues
                if (!confirmResponse) {
                    // Declining leads to the separate delete confirmation, so the recorder is only
                    // cleared after a second yes.
                    abortButtonOnClick();
                }
            }
        });
        }
    }

    @FXML
    private void unreadRecordingPopUp() {
        Properties properties = new Properties();
        String confirm = "";
        // Reads the message straight from the language bundle file on the classpath. On an
        // IOException the message stays empty and the dialog shows only a line break.
        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            confirm = properties.getProperty("dialog.unreadRecording");

        } catch (IOException e) {
            LOGGER.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }
        Stage popup = new Stage(StageStyle.UTILITY);
        popup.initModality(Modality.APPLICATION_MODAL);
        String message = "";
        message += confirm + "\n";
        String title = model.getString("dialog.confirmIfStatusIsRecordedHeading");
        // The utility stage is application modal, so the exit below follows once the dialog is
        // closed.
        FXOptionPane.showInfoDialog(popup, message, title, false);
        MainController.getInstance().allExit();
    }

    @FXML
    private void isRecordingPopUp() {
        Properties properties = new Properties();
        String confirm = "";
        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            confirm = properties.getProperty("dialog.isRecording");

        } catch (IOException e) {
            LOGGER.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }
        // Same flow as unreadRecordingPopUp, with the in-progress message and heading.
        Stage popup = new Stage(StageStyle.UTILITY);
        popup.initModality(Modality.APPLICATION_MODAL);
        String message = "";
        message += confirm + "\n";
        String title = model.getString("dialog.confirmIfStatusIsRecordingHeading");
        FXOptionPane.showInfoDialog(popup, message, title, false);
        MainController.getInstance().allExit();
    }

    private void onStatusRecording() {
        
       if ("0".equals(FeatureFile.getInstance().getFeature("deleteRecordingsAllowed"))){
            Platform.runLater(new Runnable() {

            @Override
            public void run() {
                isRecordingPopUp(); 
            }
        });
        }else{
          Platform.runLater(new Runnable() {

            @Override
            public void run() {
                boolean confirmResponse = confirmIfStatusIsRecordingRecorded(1);
                // doesn't stop recording if 'proceed' button was clicked, recording continues
                if (!confirmResponse) {
                 abortButtonOnClick();
                }
            }
          });
        }
    }

    /**
     * Returns whole years between the two dates, or 0 when either is null or empty. Example: birth
     * "1980-06-15" and record "2015-06-14/ 09:00" give 34, because the birthday has not yet been
     * reached.
     */
    public static int ageAtRecordingDate(String birthDate, String recordDate) {

        if ((null == birthDate || null == recordDate) || (birthDate.isEmpty() || recordDate.isEmpty() || birthDate.equals("") || recordDate.equals(""))) {
            LOGGER.info("Empty birthDate or recordDate.");
            return 0;
        } else {
            LocalDate birthdate = new LocalDate(birthDate); 
            // Only the text before the first slash is parsed, so the time part after it never
            // reaches the date parser.
            LocalDate record = new LocalDate((recordDate.split("/"))[0]);
            // A text that is not an ISO date makes the LocalDate constructor throw, so callers
            // must pass converted dates or the defaults.
            return Years.yearsBetween(birthdate, record).getYears();
        }

    }

    @FXML
    private boolean confirmDeleteRecording() {
        // Only YES gives true; NO, CANCEL and any other result leave false, so closing the dialog
        // never deletes anything.
        boolean response = false;
        Properties properties = new Properties();
        String confirm = "";
        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            confirm = properties.getProperty("dialog.confirmDeleteRecords");

        } catch (IOException e) {
            LOGGER.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }

        Stage stage = new Stage(StageStyle.UTILITY);
        String message = "";
        message += confirm + "\n";
        String title = resourceBundle.getString("dialog.confirmDeleteRecordsHeading");
        // The heading comes from resourceBundle here, while the message comes from the language
        // file.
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
            default:
                break;
        }
        return response;
    }

    // statusID 1: recording, otherwise: recorded
    @FXML
    private boolean confirmIfStatusIsRecordingRecorded(int statusID) {
        // statusID chooses both the message key and the heading key: 1 picks the recording texts
        // and any other value picks the recorded texts.
        boolean response = false;
        Properties properties = new Properties();
        String confirm = "";
        try (InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream()) {
            properties.load(inputStream);
            if (statusID == 1) {
                confirm = properties.getProperty("dialog.confirmIfStatusIsRecording");
            } else {
                confirm = properties.getProperty("dialog.confirmIfStatusIsRecorded");
            }

        } catch (IOException e) {
            LOGGER.error("Error reading file '/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties'", e);
        }

        Stage stage = new Stage(StageStyle.UTILITY);
        String message = "";
        message += confirm + "\n";
        String title;
        if (statusID == 1) {
            title = model.getString("dialog.confirmIfStatusIsRecordingHeading");
        } else {
            title = model.getString("dialog.confirmIfStatusIsRecordedHeading");
        }
        // The proceed and cancel dialog reports proceed as YES; only that returns true, so the
        // recording is kept.
        switch (FXOptionPane.showConfirmDialogProceedCancel(stage, message, title, model)) {
            case YES:
                response = true;
                break;
            case NO:
                response = false;
                break;
            case CANCEL:
                response = false;
                break;
            default:
                break;
        }
        return response;
    }

    private void stopRecordingAndDeleteAllRecordings() {
        // update GUI
        deletingInProgress.setValue(true);
        // processing in background
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on a plain thread so the device commands do not block the FX thread; the UI
                // changes after it are posted back with runLater.
                final ConnectionManager connectionManager = ConnectionManager.getInstance();
                try {
                    // stop recording
                    connectionManager.sendCommandRequest(4);
                    // The delete command is only sent after the stop command returned without
                    // throwing; if stopping fails, nothing is deleted.
                    try {
                        // delete all recordings
                        connectionManager.sendCommandRequest(8);

                        onSuccess();
                        return;
                    } catch (Exception e) {
                        LOGGER.error("Error deleting all recordings, message={}", e.getMessage(), e);
                    }

                } catch (Exception e) {
                    LOGGER.error("Error stopping recording, message={}", e.getMessage(), e);
                }
                // Reached by falling through when either command threw; the early return after
                // onSuccess keeps both handlers from running.
                onError();
            }

            private void onError() {
                LOGGER.debug("Error stopping recording and/or deleting all recording.");
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        deletingInProgress.setValue(false);
                    }
                });
            }

            private void onSuccess() {
                LOGGER.debug("Successfully stopped recording and deleted all recording.");
                // The success steps run on the FX thread in this order: release the busy flag,
                // pass the default patient data, close this dialog, reopen the patient inputs, and
                // select tab 1 in the owner window.
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        deletingInProgress.setValue(false);
                        transferDefaultPatientInfo();
                        Stage stage = (Stage) proceedButton.getScene().getWindow();
                        stage.close();
                        // Unlike proceed, the abort path leaves the patient inputs editable,
                        // because fresh default data was just passed.
                        patientInfoController.disableAllInputOptions(false);
                        switchTab(stage, 1);
                    }
                });
            }
        });
        thread.start();
    }

    public void abortButtonOnClick() {
        // Deletion starts only after the user confirms with YES.
        if (confirmDeleteRecording()) {
            stopRecordingAndDeleteAllRecordings();
        }
    }

    public void proceedButtonOnClick() {
        // The window is taken from the button's scene; after closing it, switchTab still reaches
        // the main scene through the stage's owner.
        Stage stage = (Stage) proceedButton.getScene().getWindow();
        // set tab number for tab "Patient Information"
        int indexNumberTabPane = 0;
        // determine currently opened tab (tabPane) from table
        Scene parentScene = stage.getOwner().getScene();
        // If the lookup does not find a TabPane, the index stays 0 and the patient info is
        // transferred.
        Node node = parentScene.lookup("#mainTabPane");
        if (node instanceof TabPane) {
            indexNumberTabPane = ((TabPane) node).getSelectionModel().getSelectedIndex();
        }
        // currently opened tab is "Patient Information"?
        if (0 == indexNumberTabPane) {
            // Patient data is passed only while the Patient Information tab (index 0) is open;
            // from any other tab the dialog just closes.
            transferPatientInfo();
        }
        stage.close();
        // default tab to be opened after proceed
        switchTab(stage, 1);
        // After proceeding, the patient inputs are locked, so the data read from the device is
        // shown but not edited.
        patientInfoController.disableAllInputOptions(true);
    }

    private void transferPatientInfo() {
        Recording recording = recordingsTableView.getSelectionModel().getSelectedItem();
        // With no row selected, the first recording is used; with none loaded, nothing is passed.
        if ((null != recording) && (null != patientInfoController)) {
            // The comparison uses the converted display status, so it depends on the text that
            // RecordingService.getStatus returns.
            if (recording.getStatus().equals("Prepared")) {
                patientInfoController.setPatientInfo(recording, true, false);
            } else {
                patientInfoController.setPatientInfo(recording, false, false);
            }
            fillPatientInfoBox(recording);
        } else if (null != patientInfoController && !recordings.isEmpty()) {
            if (recordings.get(0).getStatus().equals("Prepared")) {
                patientInfoController.setPatientInfo(recordings.get(0), true, false);
            } else {
                patientInfoController.setPatientInfo(recordings.get(0), false, false);
            }
            fillPatientInfoBox(recordings.get(0));
        }

    }

    // Pass default patient info to the patient info view
    private void transferDefaultPatientInfo() {
        // A placeholder record for a cleared recorder: named "Default", born 2000-01-01, no
        // pacemaker, status converted from code "0". It is the only caller that passes true as the
        // third argument.
        Recording recording = new Recording("");
        recording.setPatientId("");
        recording.setGivenName("Default");
        recording.setSurName("Default");
        recording.setDateOfBirth("2000-01-01");
        recording.setPacemaker("0");
        recording.setStartOfRecording("2000-01-01/ 00:00");
        recording.setStatus(RecordingService.getStatus("0"));
        patientInfoController.setPatientInfo(recording, true, true);
        fillPatientInfoBox(recording);
    }

    private void fillPatientInfoBox(final Recording recording) {
        // Posted with runLater, so it is safe from the worker thread; from the FX thread the
        // update runs slightly later rather than at once.
        Platform.runLater(new Runnable() 
        {
            @Override
            public void run() {
                MainController.getInstance().infoBoxPatientsName.setText(recording.getSurName() + ", " + recording.getGivenName());
                MainController.getInstance().infoBoxPatientsBirthday.setText(resourceBundle.getString("title.bornIn") + " " + RecordingService.getHumanizedDateOfBirthISO(recording.getDateOfBirth()));
                MainController.getInstance().infoBoxStartDate.setText(resourceBundle.getString("recordingsTableView.column.startOfRecording") + ": " + recording.getStartOfRecording());
                MainController.getInstance().updateDeviceInfoPatientName(recording.getSurName() + ", " + recording.getGivenName()); // for Device Information "Patient: "
                // Needs ConnectionManager to hold a remote device, since its Bluetooth address is
                // read here.
                MainController.getInstance().updateDeviceInfo(ConnectionManager.getInstance().getRemote().getBtAddr(),recording.getSurName() + ", " + recording.getGivenName());
            }
        });
    }

    private void switchTab(Stage stage, int tabNumber) {
        // select tab in the main tab pane
        Scene parentScene = stage.getOwner().getScene();
        // If no TabPane is found, no tab is selected, but the effect below is still cleared.
        Node node = parentScene.lookup("#mainTabPane");
        if (node instanceof TabPane) {
            ((TabPane) node).getSelectionModel().select(tabNumber);
        }
        // remove shield effect
        parentScene.getRoot().setEffect(null);
    }

    private void refreshRecordings() {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                // Service.restart has to run on the FX thread; it cancels a running load and
                // starts a new task.
                refreshRecordingsService.restart();
            }
        });
    }

    /**
     * Called by the code that opens this dialog; the proceed and abort paths depend on it.
     */
    public void setPatientInfoController(PatientInfoController patientInfoController) {
        this.patientInfoController = patientInfoController;
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // Each new connection reloads the table, because the device contents may have changed.
        refreshRecordings();
    }


    /**
     * Each task catches every exception and returns null, so a failed read still counts as
     * succeeded; retries are therefore decided in succeeded rather than in failed.
     */
    private class RefreshRecordingsService extends Service<Map<String, String>> {

        /**
         * Bounds the number of attempts: a first failure leaves 2 and restarts, a second leaves 1
         * and restarts, and the third leaves 0 and stops.
         */
        final int MAX_RETRY = 3;
        /**
         * Shared flag written by the worker task and read in succeeded on the FX thread, telling
         * whether the last task parsed a map.
         */
        boolean infoFound = false;
        /**
         * Lives across tasks so consecutive failures add up; it is reset to MAX_RETRY after a
         * success or once the retries run out.
         */
        int retryCountdown = MAX_RETRY;

        @Override
        protected Task<Map<String, String>> createTask() {
            return new Task<Map<String, String>>() {

                @Override
                protected Map<String, String> call() throws Exception {
                    final DataPointFile patientInfo;
                    try {
                        // Posts the table clear before reading, so a retry or reload starts from
                        // an empty list.
                        onRefreshStarted();
                        final ConnectionManager connectionManager = ConnectionManager.getInstance();
                        patientInfo = connectionManager.getPatientInfo();
                        final byte[] bytes = patientInfo.getFileContent();
                        LOGGER.trace("Bytes received={}", bytes.length);
                        Map<String, String> infoMap = RecordingService.parseDotInfo(new ByteArrayInputStream(bytes));
                        // Set before the cancel check, so a cancelled task never counts as a
                        // failure.
                        infoFound = true;
                        // A load cancelled by a restart adds nothing after the new load's clear.
                        if (isCancelled()) {
                            return null;
                        }
                        // Adds the parsed data to the table as a side effect; the map is also
                        // returned as the task value.
                        onRecordFound(infoMap);
                        onRefreshFinished();
                        return infoMap;
                    } catch (Exception e) {
                        LOGGER.error("Error getting patient info, retryCountdown={}, e={}", retryCountdown, e.getMessage());
                        infoFound = false;
                        // Each failure uses up one retry; the null result still ends the task as
                        // succeeded.
                        retryCountdown--;
                        return null;
                    }
                }
            };
        }


        @Override
        protected void succeeded() {
            LOGGER.trace("Refresh recordings completed");
            // A failed read with retries left starts a new task; after a success or when no
            // retries are left, the counter is set back for the next load.
            if (!infoFound && (retryCountdown > 0)) {
                restart();
            } else {
                retryCountdown = MAX_RETRY;
            }
        }
    }
}
