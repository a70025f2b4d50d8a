/*
 * Base for JavaFX controllers that mirror connection and recording events from the shared
 * ConnectionManager into boolean properties that subclasses can bind their controls to. initialize
 * reads a language bundle from the classpath for the language chosen in LanguageFile, builds the
 * Model from it, and then registers this controller for both kinds of events. Each callback hands
 * its property changes to the FX application thread with Platform.runLater, so bound controls only
 * change there. updateLabels uses the same pattern for label text.
 */
package de.eltetia.livetec.ecg.desktop;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;
import de.eltetia.livetec.ecg.com.bluetooth.ConnectionStateListener;
import de.eltetia.livetec.ecg.com.bluetooth.RecordingStateListener;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;
import de.eltetia.livetec.ecg.desktop.model.Model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract controller class that listens to connection and recording changes.
 */
public abstract class AbstractController implements Initializable, ConnectionStateListener, RecordingStateListener
{
    private static final Logger logger = LoggerFactory.getLogger( AbstractController.class );

    /** indicates a successful connection */
    protected final BooleanProperty deviceConnected = new SimpleBooleanProperty( ConnectionManager.getInstance().isConnected() );

    /** indicates a connection in progress */
    protected final BooleanProperty deviceInProgress = new SimpleBooleanProperty( ConnectionManager.getInstance().isInProgress() );

    /** Indicates recording state */
    protected final BooleanProperty isRecording = new SimpleBooleanProperty( false );

    /** Indicates if patient information changes are allowed */
    private final BooleanProperty changePatientInfoAllowed = new SimpleBooleanProperty( false );

    /**
     * Filled in initialize from the language file rather than from the bundle FXMLLoader passes
     * in. It stays null if reading fails with an IOException.
     */
    protected ResourceBundle resourceBundle;

    /** Model for data exchange between controller */
    protected Model model;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle)
    {
        // Path is built from the chosen language, e.g. language "de" gives
        // /language_bundle/desktop_de.properties. The try-with-resources block closes the stream
        // once the bundle has been read.
        try (final InputStream inputStream = getClass().getResource("/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties").openStream())
        {
            this.resourceBundle = new PropertyResourceBundle(inputStream);
        }
        catch (final IOException e)
        {
            logger.error("Error loading language bundle, message=" + e.getMessage(), e);
        }

        // Built after the load attempt, so the model receives a null bundle if loading failed.
        this.model = new Model(resourceBundle);

        // Add listeners to get information about the connection and recording state
        ConnectionManager.getInstance().addConnectionStateListener( this );
        // From here on, this controller gets every connection and recording callback from the
        // manager.
        ConnectionManager.getInstance().addRecordingStateListener( this );
    }

    @Override
    public void onConnected()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                deviceConnected.setValue( true );
                // A finished connection clears the in-progress flag, so the two flags are never
                // both true after this runs.
                deviceInProgress.setValue( false );
            }
        } );
    }

    @Override
    public void onDisconnected()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                deviceConnected.setValue( false );
                deviceInProgress.setValue( false );
                isRecording.setValue( false );
                // Disconnect resets all four flags. It is the only callback here that touches
                // changePatientInfoAllowed.
                changePatientInfoAllowed.setValue( false );
            }
        } );
    }

    @Override
    public void onConnecting()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                deviceConnected.setValue( false );
                // onConnecting and onStopping set the same values, both meaning a transition is
                // under way with no usable connection.
                deviceInProgress.setValue( true );
            }
        } );
    }

    @Override
    public void onStopping()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                deviceConnected.setValue( false );
                deviceInProgress.setValue( true );
            }
        } );
    }

    @Override
    public void onRecordingStopped()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                isRecording.setValue( false );
            }
        } );
    }

    @Override
    public void onRecording()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                // This is the only callback that sets isRecording to true, so the flag is true
                // only once recording is reported as running.
                isRecording.setValue( true );
            }
        } );
    }

    @Override
    public void onStartRecording()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                // Starting a recording leaves the flag false until onRecording confirms it.
                isRecording.setValue( false );
            }
        } );
    }

    @Override
    public void onRecordingError()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                // Recording errors clear the flag in the same way a normal stop does.
                isRecording.setValue( false );
            }
        } );
    }

    @Override
    public void onNoCard()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                // A missing card ends the recording state.
                isRecording.setValue( false );
            }
        } );
    }

    @Override
    public void onCardError()
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                // A card error ends the recording state.
                isRecording.setValue( false );
            }
        } );
    }

    /**
     * Method to update text Labels asynchronously
     *
     * @param text Text to show in labels
     * @param labels list of labels to update
     * */
    protected void updateLabels(final String text, final Label... labels)
    {
        Platform.runLater( new Runnable()
        {
            @Override
            public void run()
            {
                for (Label label : labels)
                {
                    // A null text shows as "-", e.g. updateLabels(null, a, b) sets both labels to
                    // "-". An empty labels array does nothing.
                    label.setText( null != text ? text : "-" );
                }
            }
        } );
    }
}
