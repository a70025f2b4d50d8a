/*
 * Runs one program, connected once to recorder A, through ordered tests that depend on each
 * other's state. The first tests validation directly and the digit-only and color behavior of the
 * fields. Apply is then tried with empty and with valid data, and the written patient is checked
 * in the views and in the recorder's info file. A recording is then started through the save
 * button, and quitting while it runs ends the program. fill, startTime and invalidWith set fields
 * on the JavaFX thread, and recorderFile reads the recorder's current info map.
 */
package de.eltetia.livetec.ecg.desktop;

import static de.eltetia.livetec.ecg.desktop.AppFixture.RECORDER_A;
import static de.eltetia.livetec.ecg.desktop.AppFixture.answer;
import static de.eltetia.livetec.ecg.desktop.AppFixture.click;
import static de.eltetia.livetec.ecg.desktop.AppFixture.lookup;
import static de.eltetia.livetec.ecg.desktop.AppFixture.onFx;
import static de.eltetia.livetec.ecg.desktop.AppFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.desktop.device.BluetoothDevice;
import de.eltetia.livetec.ecg.desktop.liveview.LiveViewController;
import de.eltetia.livetec.ecg.desktop.patientinfo.PatientInfoController;
import de.eltetia.livetec.ecg.desktop.records.RecordingService;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Patient entry, starting a recording and quitting while it runs, on one running program.
 */
@TestMethodOrder( MethodOrderer.OrderAnnotation.class )
class PatientAndRecordingTest
{
    /**
     * Set once in start and shared by all ordered tests.
     */
    private static MainController main;
    private static PatientInfoController patient;
    private static LiveViewController live;

    @BeforeAll
    static void start() throws Exception
    {
        // Connecting here means every test below finds a live link to recorder A.
        main = AppFixture.startApp();
        patient = main.patientInfoController;
        live = main.liveViewController;
        AppFixture.connect( RECORDER_A );
    }

    @Test
    @Order( 1 )
    void validationRejectsEachInvalidField() throws Exception
    {
        // Each invalid row differs from the last, valid row in one field: a one-letter first name,
        // '#' in the surname, 30 February, a year far in the future, 1880, and hour 24.
        assertTrue( invalidWith( "Doe", "J", "1980", "05", "10", "12:30" ) );
        assertTrue( invalidWith( "Doe#", "Jane", "1980", "05", "10", "12:30" ) );
        assertTrue( invalidWith( "Doe", "Jane", "1980", "02", "30", "12:30" ) );
        assertTrue( invalidWith( "Doe", "Jane", "2999", "05", "10", "12:30" ) );
        assertTrue( invalidWith( "Doe", "Jane", "1880", "05", "10", "12:30" ) );
        assertTrue( invalidWith( "Doe", "Jane", "1980", "05", "10", "24:00" ) );
        assertFalse( invalidWith( "Doe", "Jane", "1980", "05", "10", "12:30" ) );
        assertEquals( "1980", onFx( new Callable<String>()
        {
            @Override
            public String call()
            {
                patient.patientDateOfBirthTextFieldYear.setText( "" );
                // The year field filters input, so "19a8-0" inserted into the empty field leaves
                // "1980".
                patient.patientDateOfBirthTextFieldYear.replaceSelection( "19a8-0" );
                return patient.patientDateOfBirthTextFieldYear.getText();
            }
        } ) );
        assertEquals( "-fx-text-fill: black;", onFx( new Callable<String>()
        {
            @Override
            public String call()
            {
                // After an invalid day of 32, the valid 31 must set the text fill back to black.
                patient.patientDateOfBirthTextFieldDay.setText( "32" );
                patient.patientDateOfBirthTextFieldDay.setText( "31" );
                return patient.patientDateOfBirthTextFieldDay.getStyle();
            }
        } ) );
    }

    @Test
    @Order( 2 )
    void applyMarksInvalidDataAndWritesValidData() throws Exception
    {
        // With every field empty, apply must show the missing-data notice and turn the name label
        // red (#F00).
        fill( "", "", "", "", "" );
        click( patient.applyButton );
        answer( "OK", "Some patient data is missing or invalid." );
        final Label nameLabel = lookup( "nameLabel" );
        assertEquals( Color.web( "#F00" ), nameLabel.getTextFill() );

        // The ü in the surname must be accepted and carried to the views and the recorder
        // unchanged.
        fill( "Müller", "Jane", "1980", "05", "10" );
        click( patient.applyButton );
        answer( "OK", "The patient data has been sent to the recorder." );
        final TableView<BluetoothDevice> devices = lookup( "deviceTableView" );
        waitFor( "the patient in the info box and the device table", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                for (final BluetoothDevice device : devices.getItems())
                {
                    // Only recorder A's row must show the new name as "surname, first name"; other
                    // rows are not checked.
                    if (RECORDER_A.equals( device.getHardwareAddress() ) && !"Müller, Jane".equals( device.getPatientName() ))
                    {
                        return false;
                    }
                }
                return "Müller, Jane".equals( main.infoBoxPatientsName.getText() ) && main.infoBoxPatientsBirthday.getText().endsWith( "1980-05-10" );
            }
        } );
        waitFor( "the patient on the recorder", new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // The recorder stores the birth date day first: year 1980, month 05 and day 10
                // become "10/05/1980". recorderFile is read fresh on each call.
                return "Müller".equals( recorderFile().get( "last_name" ) ) && "10/05/1980".equals( recorderFile().get( "date_of_birth" ) );
            }
        } );
    }

    @Test
    @Order( 3 )
    void saveButtonStartsARecordingOnlyWithValidData() throws Exception
    {
        // A missing first name must block the recording, so recording_status stays "0".
        fill( "Roe", "", "1980", "05", "10" );
        click( live.saveButton );
        answer( "OK", "Some patient data is missing or invalid." );
        assertEquals( "0", recorderFile().get( "recording_status" ) );

        fill( "Roe", "Richard", "1975", "01", "31" );
        // The patient is valid here, but hour 24 in the start time must still block the recording.
        startTime( "24:00" );
        click( live.saveButton );
        answer( "OK", "Some patient data is missing or invalid." );
        assertEquals( "0", recorderFile().get( "recording_status" ) );

        startTime( "12:30" );
        click( live.saveButton );
        // The recording is only started on the third try, and last_name must be the one from this
        // fill.
        answer( "OK", "The recording has started." );
        assertEquals( "Roe", recorderFile().get( "last_name" ) );
        assertEquals( "1", recorderFile().get( "recording_status" ) );
        // While recording, the save button reads Quit, the recording marks show and the patient
        // inputs are disabled.
        waitFor( "the quit button, the recording marks and locked inputs", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return "Quit".equals( live.saveButton.getText() ) && main.infoBoxRecording.isVisible()
                        && main.infoBoxRecordingStateRecording.isVisible() && patient.patientSurnameTextField.isDisabled();
            }
        } );
    }

    @Test
    @Order( 4 )
    void quitWhileRecordingAsksThenExits() throws Exception
    {
        // guardExit comes before the click, because answering Yes ends the program.
        AppFixture.guardExit();
        click( live.saveButton );
        answer( "Yes", "Do you really want to close the application?" );
        assertEquals( 0, AppFixture.awaitExit() );
    }

    private static Map<String, String> recorderFile() throws Exception
    {
        // Each call reads the recorder's current info content, so polls in waitFor see updates.
        return RecordingService.parseDotInfo( new ByteArrayInputStream( ConnectionManager.getInstance().getPatientInfo().getFileContent() ) );
    }

    /**
     * Enters the start time as a user does, after unticking the system time.
     */
    private static void startTime(final String time) throws Exception
    {
        // Running and awaiting on the JavaFX thread puts both values in place before the next
        // click is posted.
        onFx( new Callable<Void>()
        {
            @Override
            public Void call()
            {
                patient.checkBoxUseSystemTime.setSelected( false );
                patient.recordingStartTimeTextField.setText( time );
                return null;
            }
        } );
    }

    /**
     * Sets all five patient fields at once on the JavaFX thread; the start time is left as it is.
     */
    private static void fill(final String surname, final String name, final String year, final String month, final String day) throws Exception
    {
        onFx( new Callable<Void>()
        {
            @Override
            public Void call()
            {
                patient.patientSurnameTextField.setText( surname );
                patient.patientNameTextField.setText( name );
                patient.patientDateOfBirthTextFieldYear.setText( year );
                patient.patientDateOfBirthTextFieldMonth.setText( month );
                patient.patientDateOfBirthTextFieldDay.setText( day );
                return null;
            }
        } );
    }

    /**
     * Calls patientInformationInvalid directly, with no button pressed, so no dialog opens and the
     * result comes back as a boolean.
     */
    private static boolean invalidWith(final String surname, final String name, final String year, final String month, final String day,
            final String startTime) throws Exception
    {
        fill( surname, name, year, month, day );
        return onFx( new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                patient.recordingStartTimeTextField.setText( startTime );
                return patient.patientInformationInvalid();
            }
        } );
    }
}
