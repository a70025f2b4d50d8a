/*
 * Shared helpers for the JavaFX tests. devices writes the properties file whose path goes into the
 * stub.devices system property. startApp writes that file, sets English, deletes
 * feature.properties, starts the toolkit and loads main.fxml into mainStage. onFx, later, click
 * and waitFor move work onto the JavaFX thread: onFx waits up to 20 s for a result, and waitFor
 * polls every 100 ms for up to 20 s. answer finds a dialog by its text and presses its button.
 * guardExit and awaitExit turn System.exit into the exitStatus field, so guardExit must run before
 * the action that ends the program.
 */
package de.eltetia.livetec.ecg.desktop;

import static org.junit.jupiter.api.Assertions.fail;

import de.eltetia.livetec.ecg.desktop.device.BluetoothDevice;
import de.eltetia.livetec.ecg.desktop.device.DeviceViewController;
import de.eltetia.livetec.ecg.desktop.language.LanguageFile;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.PropertyResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Test fixture: the stand-in's devices file, JavaFX, the main window built as Main builds it, and
 * the dialogs the program shows. Every test class runs in a JVM of its own.
 */
public final class AppFixture
{
    /** Recorders the devices file lists by default. */
    public static final String RECORDER_A = "001122334455";
    /**
     * The second recorder; the scan test drops and restores it to check the device list.
     */
    public static final String RECORDER_B = "00AABBCCDDEE";

    /** Exit status the program asked for, or null while it has not asked. */
    public static volatile Integer exitStatus;

    /**
     * Created on the first devices call and then reused, so every later call rewrites the same
     * file the property already names.
     */
    private static Path devicesFile;
    /**
     * Set by showMainWindow; lookup and answer read it, so they need the main window shown first.
     */
    private static Stage mainStage;

    private AppFixture()
    {
    }

    /**
     * Writes the devices file that the stand-in reads at every scan.
     */
    public static void devices(final String... lines) throws Exception
    {
        if (null == devicesFile)
        {
            devicesFile = Files.createTempFile( "devices", ".properties" );
            System.setProperty( "stub.devices", devicesFile.toString() );
        }
        // Files.write with default options truncates the file, so it then holds only these
        // key=value lines, for example "bluetooth=on" or an address mapped to a friendly name.
        Files.write( devicesFile, Arrays.asList( lines ) );
    }

    /**
     * Writes the devices file (both recorders when no line is given), English, no feature file;
     * starts JavaFX and shows the main window.
     */
    public static MainController startApp(final String... deviceLines) throws Exception
    {
        // With no lines given, both recorders are listed and Bluetooth is on.
        if (0 == deviceLines.length)
        {
            devices( "bluetooth=on", RECORDER_A + "=ECG Recorder A", RECORDER_B + "=ECG Recorder B" );
        }
        else
        {
            devices( deviceLines );
        }
        LanguageFile.getInstance().setLanguage( "en" );
        new File( "feature.properties" ).delete();
        startFx();
        return showMainWindow();
    }

    /**
     * Selects the recorder in the device table once the scan lists it, and connects as the
     * connect button does; returns when the live view runs.
     */
    public static void connect(final String address) throws Exception
    {
        final TableView<BluetoothDevice> table = lookup( "deviceTableView" );
        // The row is selected again on every poll until the address shows up. The wait ends once
        // the connect button is enabled.
        waitFor( address + " listed and selected", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                for (final BluetoothDevice device : table.getItems())
                {
                    if (address.equals( device.getHardwareAddress() ))
                    {
                        table.getSelectionModel().select( device );
                    }
                }
                return !DeviceViewController.getInstance().connectButton.isDisabled();
            }
        } );
        // The click is only posted, so the following wait is what confirms that the connection and
        // live view are up.
        click( DeviceViewController.getInstance().connectButton );
        waitFor( "the live view running", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return MainController.getInstance().liveViewController.liveViewIsActive.get();
            }
        } );
    }

    public static void startFx()
    {
        try
        {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM; that case goes to the catch.
            Platform.startup( new Runnable()
            {
                @Override
                public void run()
                {
                }
            } );
        }
        catch (final IllegalStateException alreadyStarted)
        {
            // started by an earlier call
        }
        // Without this, closing the last window would end the JavaFX runtime, and later tests in
        // the class could not open windows.
        Platform.setImplicitExit( false );
    }

    /**
     * Loads main.fxml with the bundle of the current language and the style sheets, as
     * Main.showMainStage does, at the default size.
     */
    public static MainController showMainWindow() throws Exception
    {
        return onFx( new Callable<MainController>()
        {
            @Override
            public MainController call() throws Exception
            {
                final URL location = Main.class.getResource( "/de/eltetia/livetec/ecg/desktop/main.fxml" );
                // The bundle resolves the %key texts in the FXML, so the current language must be
                // set before this call.
                final PropertyResourceBundle bundle = new PropertyResourceBundle( Main.class.getResourceAsStream(
                        "/language_bundle/desktop_" + LanguageFile.getInstance().getLanguage() + ".properties" ) );
                final Pane root = FXMLLoader.load( location, bundle );
                mainStage = new Stage();
                mainStage.setScene( new Scene( root, 1200, 700 ) );
                mainStage.getScene().getStylesheets().addAll( "LiveViewChart.css", "tableViewFontSize.css", "generalFontSize.css" );
                mainStage.show();
                return MainController.getInstance();
            }
        } );
    }

    /**
     * Finds a node of the main window by its id (the fx:id unless the FXML sets another).
     */
    @SuppressWarnings( "unchecked" )
    public static <T extends Node> T lookup(final String id) throws Exception
    {
        return onFx( new Callable<T>()
        {
            @Override
            public T call()
            {
                // Scene.lookup treats the string as a CSS id selector and returns the first match,
                // or null if none matches. The unchecked cast fails only where the caller assigns
                // the result to another node type.
                return (T) mainStage.getScene().lookup( "#" + id );
            }
        } );
    }

    /**
     * Runs the call on the JavaFX thread and waits for its result.
     */
    public static <T> T onFx(final Callable<T> call) throws Exception
    {
        // FutureTask wraps an exception from the call in ExecutionException, and get throws
        // TimeoutException after 20 s.
        final FutureTask<T> task = new FutureTask<T>( call );
        Platform.runLater( task );
        return task.get( 20, TimeUnit.SECONDS );
    }

    /**
     * Posts the action to the JavaFX thread without waiting, since it may open a blocking dialog.
     */
    public static void later(final Runnable action)
    {
        Platform.runLater( action );
    }

    /**
     * Posts a click on the button.
     */
    public static void click(final ButtonBase button)
    {
        later( new Runnable()
        {
            @Override
            public void run()
            {
                // fire runs the button's action as a click does. Because it is posted, a dialog
                // the action opens and waits on does not block the test thread.
                button.fire();
            }
        } );
    }

    /**
     * Polls the condition on the JavaFX thread for up to 20 seconds.
     */
    public static void waitFor(final String what, final Callable<Boolean> condition) throws Exception
    {
        // The deadline is checked only after a false result, so a condition that is already true
        // returns at once. A condition that throws ends the wait with that error.
        final long end = System.currentTimeMillis() + 20000;
        while (!onFx( condition ))
        {
            if (System.currentTimeMillis() > end)
            {
                fail( "Timed out waiting for: " + what );
            }
            Thread.sleep( 100 );
        }
    }

    /**
     * Waits for a window other than the main one that shows this text and a button with this
     * label, and presses that button; with no label, it closes the window as a window manager
     * does.
     */
    public static void answer(final String buttonText, final String shownText) throws Exception
    {
        waitFor( "a window showing \"" + shownText + "\" with the button " + buttonText, new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                for (final Window window : Window.getWindows())
                {
                    // Only extra windows that are showing and have a scene are searched, so the
                    // main window's own buttons never match.
                    if (window == mainStage || !window.isShowing() || null == window.getScene())
                    {
                        continue;
                    }
                    Button found = null;
                    boolean shown = false;
                    // lookupAll("*") visits the root and all its descendants. Text is matched as a
                    // substring, and if several buttons carry the label, the last one wins.
                    for (final Node node : window.getScene().getRoot().lookupAll( "*" ))
                    {
                        if (node instanceof Button && ((Button) node).getText().equals( buttonText ))
                        {
                            found = (Button) node;
                        }
                        else if (node instanceof Text && ((Text) node).getText().contains( shownText ))
                        {
                            shown = true;
                        }
                    }
                    // A null label never equals a button's text, so only the shown text decides,
                    // and the window is closed instead of a button being pressed.
                    if (null == buttonText && shown)
                    {
                        // A close request goes through the window's close handlers, as a title-bar
                        // close does.
                        window.fireEvent( new WindowEvent( window, WindowEvent.WINDOW_CLOSE_REQUEST ) );
                        return true;
                    }
                    if (null != found && shown)
                    {
                        found.fire();
                        return true;
                    }
                }
                return false;
            }
        } );
    }

    /**
     * Waits up to 20 seconds for the program to end itself (JavaFX is gone by then) and returns
     * the exit status it asked for.
     */
    public static int awaitExit() throws Exception
    {
        final long end = System.currentTimeMillis() + 20000;
        while (null == exitStatus && System.currentTimeMillis() < end)
        {
            Thread.sleep( 100 );
        }
        // -1 means no exit was asked for within 20 s, so an assertion expecting 0 fails with -1.
        return null == exitStatus ? -1 : exitStatus;
    }

    /**
     * Turns the program's System.exit into a recorded status, so a test can see it end itself.
     */
    public static void guardExit()
    {
        // Every permission is granted, so only exit behaves differently.
        System.setSecurityManager( new SecurityManager()
        {
            @Override
            public void checkPermission(final Permission permission)
            {
            }

            @Override
            public void checkPermission(final Permission permission, final Object context)
            {
            }

            @Override
            public void checkExit(final int status)
            {
                // Only the program's own exit is stopped; the test runner's later one passes.
                if (null == exitStatus)
                {
                    // The first exit is recorded and refused by throwing, which unwinds the
                    // caller. Later exits find the field set and pass, so the JVM can end normally
                    // after the tests.
                    exitStatus = status;
                    throw new SecurityException( "exit " + status );
                }
            }
        } );
    }
}
