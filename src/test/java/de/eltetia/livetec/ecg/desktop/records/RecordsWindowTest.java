/*
 * Runs one app instance for five tests, which must run in @Order sequence because each starts from
 * the state the last one left. That state lies in the simulated recorder, feature.properties and
 * the patient view. start checks that the records button is disabled before RECORDER_A is
 * connected. openRecords selects the device tab, clicks that button and finds the table in
 * whichever window shows it, and button waits until a records-window button is enabled. Dialogs
 * are answered through AppFixture.answer in the order they appear, and the last test ends the
 * program.
 */
package de.eltetia.livetec.ecg.desktop.records;

import static de.eltetia.livetec.ecg.desktop.AppFixture.RECORDER_A;
import static de.eltetia.livetec.ecg.desktop.AppFixture.answer;
import static de.eltetia.livetec.ecg.desktop.AppFixture.click;
import static de.eltetia.livetec.ecg.desktop.AppFixture.lookup;
import static de.eltetia.livetec.ecg.desktop.AppFixture.onFx;
import static de.eltetia.livetec.ecg.desktop.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.AppFixture;
import de.eltetia.livetec.ecg.desktop.MainController;
import de.eltetia.livetec.ecg.desktop.features.FeatureFile;
import de.eltetia.livetec.ecg.desktop.patientinfo.PatientInfoController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The records window on a connected recorder: its record, a new patient, and the guard against
 * an unread recording, on one running program.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class RecordsWindowTest
{
    private static MainController main;
    private static PatientInfoController patient;
    private static TabPane tabs;

    @BeforeAll
    static void start() throws Exception
    {
        main = AppFixture.startApp();
        patient = main.patientInfoController;
        tabs = lookup( "mainTabPane" );
        // Checked before connect: the records button is only enabled once a recorder is connected.
        assertTrue( ((Button) lookup( "recordsButton" )).isDisabled() );
        AppFixture.connect( RECORDER_A );
    }

    @Test
    @Order( 1 )
    void featureFileIsCreatedWithDeletingForbidden() throws Exception
    {
        // The first read creates feature.properties with deleting forbidden, and the next line
        // checks that the file now exists.
        assertEquals( "0", FeatureFile.getInstance().getFeature( "deleteRecordingsAllowed" ) );
        assertTrue( new File( "feature.properties" ).isFile() );

        // Overwrites the file from outside with deleting allowed and an unrelated key. After
        // setFeature, the unrelated key must survive and the set value 0 must win over the file's
        // 1.
        Files.write( Paths.get( "feature.properties" ), Arrays.asList( "deleteRecordingsAllowed=1", "otherFeature=1" ) );
        FeatureFile.getInstance().setFeature( "deleteRecordingsAllowed", "0" );
        assertEquals( "1", FeatureFile.getInstance().getFeature( "otherFeature" ) );
        assertEquals( "0", FeatureFile.getInstance().getFeature( "deleteRecordingsAllowed" ) );
    }

    @Test
    @Order( 2 )
    void proceedFillsThePatientViewReadOnly() throws Exception
    {
        // Fields in the recorder's own text form, a day-first birth date and a start with seconds,
        // as the conversions in RecordingServiceTest expect.
        final HashMap<String, String> record = new HashMap<String, String>();
        record.put( "id", "P-7" );
        record.put( "first_name", "Jane" );
        record.put( "last_name", "Doe" );
        record.put( "sex", "F" );
        record.put( "pace_maker", "1" );
        record.put( "date_of_birth", "10/05/1980" );
        record.put( "start_date", "05/03/2024/14/07/00" );
        ConnectionManager.getInstance().writePatientInfo( record );

        final TableView<Recording> table = openRecords();
        // Waits for exactly one converted row. Age 43 follows because 2024-03-05 lies before the
        // 1980-05-10 birthday, so it is 2024 minus 1980 minus 1.
        waitFor( "the record in the table", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                if (1 != table.getItems().size())
                {
                    return false;
                }
                final Recording shown = table.getItems().get( 0 );
                return "P-7".equals( shown.getPatientId() ) && "Doe".equals( shown.getSurName() ) && "1980-05-10".equals( shown.getDateOfBirth() )
                        && "43".equals( shown.getAge() ) && "2024-03-05/ 14:07".equals( shown.getStartOfRecording() )
                        && "00:00:00".equals( shown.getLengthOfRecording() ) && "Prepared".equals( shown.getStatus() );
            }
        } );
        // Clicked only once button has seen it enabled, which happens after the record has loaded.
        click( button( table, "proceedButton" ) );
        waitFor( "the patient view filled and locked", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Proceed must switch to tab 1 and fill the patient view. Sex F selects the female
                // button and pace_maker 1 the pacemaker box. The surname field must be disabled,
                // and the info box shows surname first.
                return 1 == tabs.getSelectionModel().getSelectedIndex() && "Doe".equals( patient.patientSurnameTextField.getText() )
                        && patient.patientRadioButtonFemale.isSelected() && patient.checkBoxPacemakerDetection.isSelected()
                        && patient.patientSurnameTextField.isDisabled() && "Doe, Jane".equals( main.infoBoxPatientsName.getText() );
            }
        } );
    }

    @Test
    @Order( 3 )
    void newPatientStopsAndDeletesTheRecording() throws Exception
    {
        ConnectionManager.getInstance().sendCommandRequest( 3 );
        // With deleting allowed, the window offers deletion after the recording notice. Cancel to
        // the notice and then Yes to deletion must lead back to the default patient.
        FeatureFile.getInstance().setFeature( "deleteRecordingsAllowed", "1" );
        openRecords();
        answer( "Cancel", "The recorder is recording." );
        answer( "Yes", "All recordings on the recorder will be deleted." );
        waitFor( "the default patient with free inputs", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return "".equals( patient.patientSurnameTextField.getText() ) && !patient.patientSurnameTextField.isDisabled()
                        && "Default, Default".equals( main.infoBoxPatientsName.getText() );
            }
        } );
        // Read back from the simulated recorder after the deletion: the name is cleared to
        // "(null)", the status is 0 and the connection reports STOPPED.
        final Map<String, String> file = recorderFile();
        assertEquals( "(null)", file.get( "last_name" ) );
        assertEquals( "0", file.get( "recording_status" ) );
        assertEquals( "STOPPED", ConnectionManager.getInstance().getStatus().getRecordingStatus().name() );

        // Abort asks the same deletion question, and Yes must close the records window.
        final TableView<Recording> table = openRecords();
        click( button( table, "abortButton" ) );
        answer( "Yes", "All recordings on the recorder will be deleted." );
        waitFor( "the records window closed", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !table.getScene().getWindow().isShowing();
            }
        } );
    }

    /**
     * The yes answered to the deletion before must not stand for an exit question closed by the
     * window manager.
     */
    @Test
    @Order( 4 )
    void exitQuestionClosedWithoutAButtonKeepsTheProgram() throws Exception
    {
        // answer(null, ...) closes the question without a button. The fixed sleep gives a wrongly
        // taken exit time to happen, since an exit that never comes cannot be awaited. exitStatus
        // must stay null, and the recorder must stay connected.
        AppFixture.guardExit();
        AppFixture.later( new Runnable()
        {
            @Override
            public void run()
            {
                main.menuExitItem.fire();
            }
        } );
        answer( null, "Do you really want to close the application?" );
        Thread.sleep( 500 );
        assertEquals( null, AppFixture.exitStatus );
        assertTrue( ConnectionManager.getInstance().isConnected() );
    }

    @Test
    @Order( 5 )
    void recordingRecorderEndsTheProgramWhenDeletingIsForbidden() throws Exception
    {
        // Deleting forbidden: the only dialog is the closing notice, and OK ends the program with
        // status 0, so this test has to come last.
        ConnectionManager.getInstance().sendCommandRequest( 3 );
        FeatureFile.getInstance().setFeature( "deleteRecordingsAllowed", "0" );
        AppFixture.guardExit();
        openRecords();
        answer( "OK", "The recorder is recording. The application will be closed." );
        assertEquals( 0, AppFixture.awaitExit() );
    }

    private static Map<String, String> recorderFile() throws Exception
    {
        // Parses the bytes of the simulated recorder's patient file into its field map.
        return RecordingService.parseDotInfo( new ByteArrayInputStream( ConnectionManager.getInstance().getPatientInfo().getFileContent() ) );
    }

    /**
     * Opens the records window from the device tab, as its records button does.
     */
    private static TableView<Recording> openRecords() throws Exception
    {
        onFx( new Callable<Void>()
        {
            @Override
            public Void call()
            {
                // Done on the FX thread; the records button sits on tab 0.
                tabs.getSelectionModel().select( 0 );
                return null;
            }
        } );
        click( (Button) lookup( "recordsButton" ) );
        // A one-element array, because the anonymous Callable can only capture effectively final
        // locals but must hand the table back.
        final Node[] table = new Node[1];
        waitFor( "the records window", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // The records window is a separate window, so every showing window is searched;
                // when several hold the table, the last one wins.
                for (final Window window : Window.getWindows())
                {
                    if (window.isShowing() && null != window.getScene().lookup( "#recordingsTableView" ))
                    {
                        table[0] = window.getScene().lookup( "#recordingsTableView" );
                    }
                }
                return null != table[0];
            }
        } );
        @SuppressWarnings( "unchecked" )
        final TableView<Recording> recordings = (TableView<Recording>) table[0];
        return recordings;
    }

    /**
     * The records window's button, once the record has loaded and it is enabled.
     */
    private static Button button(final TableView<Recording> table, final String id) throws Exception
    {
        // Looked up by id in the records window's scene; the cast expects that node to be a
        // Button.
        final Button button = (Button) table.getScene().lookup( "#" + id );
        waitFor( id + " enabled", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !button.isDisabled();
            }
        } );
        return button;
    }
}
