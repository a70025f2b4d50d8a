/*
 * Starts the program with a devices file saying bluetooth=off and waits five seconds. It then
 * counts the showing windows on the JavaFX thread and expects exactly the main window plus one
 * notice, so scans repeated during that time must not add notices. Pressing OK must end the
 * program with status 0. guardExit runs first so that exit is recorded rather than ending the JVM.
 */
package de.eltetia.livetec.ecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.Callable;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * A scan on a radio that is off shows the Bluetooth notice once, then ends the program.
 */
class BluetoothOffTest
{
    @Test
    void radioOffShowsOneNoticeAndExits() throws Exception
    {
        AppFixture.guardExit();
        AppFixture.startApp( "bluetooth=off" );
        // a user reads the notice for a while before answering it
        Thread.sleep( 5000 );
        final int showing = AppFixture.onFx( new Callable<Integer>()
        {
            @Override
            public Integer call()
            {
                int count = 0;
                for (final Window window : Window.getWindows())
                {
                    count += window.isShowing() ? 1 : 0;
                }
                return count;
            }
        } );
        // A count of 3 or more would mean the notice was opened again while the first was still
        // unanswered.
        assertEquals( 2, showing, "the main window and one notice" );
        AppFixture.answer( "OK", "Bluetooth is switched off." );
        assertEquals( 0, AppFixture.awaitExit() );
    }
}
