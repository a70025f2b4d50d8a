package de.eltetia.livetec.ecg.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A scan on a radio that is off shows the Bluetooth notice, then ends the program.
 */
class BluetoothOffTest
{
    @Test
    void radioOffShowsTheNoticeAndExits() throws Exception
    {
        AppFixture.guardExit();
        AppFixture.startApp( "bluetooth=off" );
        AppFixture.answer( "OK", "Bluetooth is switched off." );
        assertEquals( 0, AppFixture.awaitExit() );
    }
}
