/*
 * Opens File/Exit twice on a connected program. The first time, the test answers No and expects
 * the link kept and no exit asked for. The second time, it answers Yes and expects exit status 0
 * and no connection. guardExit is called only after the connection is made, so just the menu's
 * exit is recorded.
 */
package de.eltetia.livetec.ecg.desktop;

import static de.eltetia.livetec.ecg.desktop.AppFixture.RECORDER_A;
import static de.eltetia.livetec.ecg.desktop.AppFixture.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetia.livetec.ecg.com.bluetooth.ConnectionManager;

import org.junit.jupiter.api.Test;

/**
 * File/Exit asks first; no keeps the program, yes ends the recorder's link and the program.
 */
class ExitTest
{
    @Test
    void exitAsksThenDisconnectsAndEnds() throws Exception
    {
        final MainController main = AppFixture.startApp();
        AppFixture.connect( RECORDER_A );
        AppFixture.guardExit();

        // The menu item is fired through later because its confirmation dialog keeps that action
        // waiting until answer presses a button.
        AppFixture.later( new Runnable()
        {
            @Override
            public void run()
            {
                main.menuExitItem.fire();
            }
        } );
        answer( "No", "Do you really want to close the application?" );
        // The half second gives the No answer time to take effect before the link and exit status
        // are checked.
        Thread.sleep( 500 );
        assertTrue( ConnectionManager.getInstance().isConnected() );
        assertEquals( null, AppFixture.exitStatus );

        AppFixture.later( new Runnable()
        {
            @Override
            public void run()
            {
                main.menuExitItem.fire();
            }
        } );
        answer( "Yes", "Do you really want to close the application?" );
        assertEquals( 0, AppFixture.awaitExit() );
        // The link must already be closed when the exit was asked for, since the refused exit left
        // the JVM running for this check.
        assertFalse( ConnectionManager.getInstance().isConnected() );
    }
}
