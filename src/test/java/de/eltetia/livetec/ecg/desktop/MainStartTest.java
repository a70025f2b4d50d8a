/*
 * Starts the program through Main itself rather than the fixture. It builds Main on the JavaFX
 * thread, checks that the splash shows, and waits for the window holding the tab pane. It then
 * checks that the included view controllers are set and the tabs are in their start state. Next it
 * launches a second JVM with the same class path and expects that copy to refuse to run. Last, it
 * opens About and presses OK.
 */
package de.eltetia.livetec.ecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetia.livetec.ecg.desktop.language.LanguageFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The program's own start: splash, main window, a refused second copy, and the About dialog.
 */
class MainStartTest
{
    @Test
    void startShowsTheMainWindowOnceAndAbout() throws Exception
    {
        AppFixture.devices( "bluetooth=on", AppFixture.RECORDER_A + "=ECG Recorder A" );
        LanguageFile.getInstance().setLanguage( "en" );
        AppFixture.startFx();
        // init and then start with a fresh stage run in the order a launcher uses. The stage
        // returned here is the splash; the main window appears later, which is why a wait follows.
        final Stage splash = AppFixture.onFx( new Callable<Stage>()
        {
            @Override
            public Stage call() throws Exception
            {
                final Main main = new Main();
                main.init();
                final Stage initStage = new Stage();
                main.start( initStage );
                return initStage;
            }
        } );
        assertTrue( splash.isShowing() );
        AppFixture.waitFor( "the main window", new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return null != mainWindow();
            }
        } );

        // main.fxml with its included views
        final MainController controller = MainController.getInstance();
        assertNotNull( controller.liveViewController );
        assertNotNull( controller.patientInfoController );
        assertNotNull( controller.deviceInformationController );
        final TabPane tabs = AppFixture.onFx( new Callable<TabPane>()
        {
            @Override
            public TabPane call()
            {
                return (TabPane) mainWindow().getScene().lookup( "#mainTabPane" );
            }
        } );
        // Three tabs, with the second disabled while no recorder is connected.
        assertEquals( 3, tabs.getTabs().size() );
        assertTrue( tabs.getTabs().get( 1 ).isDisabled() );

        // a second copy ends itself before its window opens
        final Process second = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty( "java.class.path" ), SecondCopy.class.getName() ).redirectErrorStream( true ).start();
        // Reading the merged output to its end before waitFor keeps a full pipe from stalling the
        // child; the output also serves as the assertion message.
        final String output = new String( second.getInputStream().readAllBytes() );
        assertTrue( second.waitFor( 60, TimeUnit.SECONDS ) );
        assertEquals( 1, second.exitValue(), output );
        assertTrue( output.contains( "Application is already running" ), output );

        AppFixture.later( new Runnable()
        {
            @Override
            public void run()
            {
                controller.handleMenuItemAbout( null );
            }
        } );
        // The About text must carry the release string and today's date in yyyy-MM-dd form.
        AppFixture.answer( "OK", "Release 1.4.1 / " + new SimpleDateFormat( "yyyy-MM-dd" ).format( new Date() ) );
    }

    /**
     * Starts Main from the class path, as a launcher does (JavaFX refuses an Application class as
     * the main class there).
     */
    public static class SecondCopy
    {
        /**
         * main only forwards to Main.main, so the child JVM runs the program's normal entry point.
         */
        public static void main(final String[] args)
        {
            Main.main( args );
        }
    }

    /**
     * The main window, the one whose scene holds the tab pane, once it shows; call on the JavaFX
     * thread.
     */
    private static Window mainWindow()
    {
        // The main window is told from the splash by its #mainTabPane node; null is returned until
        // that window is showing.
        for (final Window window : Window.getWindows())
        {
            if (window.isShowing() && null != window.getScene() && null != window.getScene().lookup( "#mainTabPane" ))
            {
                return window;
            }
        }
        return null;
    }
}
