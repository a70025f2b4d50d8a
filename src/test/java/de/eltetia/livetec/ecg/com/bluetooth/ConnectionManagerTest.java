/*
 * Drives ConnectionManager directly, with no views. The test writes a devices file with one
 * recorder and registers listeners whose callbacks count down latches, which carry the
 * asynchronous events to the test thread. It then connects, writes patient data and reads it back
 * from the recorder's info file. Last, it sends command 3 and polls status until the recording
 * callback fires.
 */
package de.eltetia.livetec.ecg.com.bluetooth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eltetia.livetec.ecg.desktop.AppFixture;
import de.eltetia.livetec.ecg.desktop.records.RecordingService;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * ConnectionManager over the recorder stand-in, without the views.
 */
class ConnectionManagerTest
{
    /**
     * Each latch starts at 1, so it opens on the first matching callback and later calls change
     * nothing.
     */
    private final CountDownLatch connecting = new CountDownLatch( 1 );
    private final CountDownLatch connected = new CountDownLatch( 1 );
    private final CountDownLatch recording = new CountDownLatch( 1 );

    @Test
    void connectWritePatientAndStartRecording() throws Exception
    {
        // The devices file must be written before connect, because the scan reads it to find the
        // address.
        AppFixture.devices( "bluetooth=on", AppFixture.RECORDER_A + "=ECG Recorder A" );
        final ConnectionManager manager = ConnectionManager.getInstance();
        manager.addConnectionStateListener( new ConnectionStateListener()
        {
            public void onConnected()
            {
                connected.countDown();
            }

            public void onDisconnected()
            {
            }

            public void onConnecting()
            {
                connecting.countDown();
            }

            public void onStopping()
            {
            }
        } );
        manager.addRecordingStateListener( new RecordingStateListener()
        {
            public void onStartRecording()
            {
            }

            public void onRecording()
            {
                recording.countDown();
            }

            public void onRecordingStopped()
            {
            }

            public void onRecordingError()
            {
            }

            public void onNoCard()
            {
            }

            public void onCardError()
            {
            }
        } );

        manager.connect( AppFixture.RECORDER_A );
        // Each wait allows 10 s; either callback failing to arrive fails the test before
        // isConnected is checked.
        assertTrue( connecting.await( 10, TimeUnit.SECONDS ) );
        assertTrue( connected.await( 10, TimeUnit.SECONDS ) );
        assertTrue( manager.isConnected() );

        // The values include an empty id and the literal text "(null)" as a last name; the round
        // trip must keep both exactly as written.
        final HashMap<String, String> patient = new HashMap<String, String>();
        patient.put( "id", "" );
        patient.put( "first_name", "Jane" );
        patient.put( "last_name", "(null)" );
        patient.put( "date_of_birth", "10/05/1980" );
        assertTrue( manager.writePatientInfo( patient ) );
        final Map<String, String> read = RecordingService.parseDotInfo(
                new ByteArrayInputStream( manager.getPatientInfo().getFileContent() ) );
        // The read-back map also holds recording_status, "0" before any recording, and
        // recording_length, whose value is not checked. Removing both leaves exactly the written
        // keys for the map comparison.
        assertEquals( "0", read.remove( "recording_status" ) );
        read.remove( "recording_length" );
        assertEquals( patient, read );

        // The command must be accepted. The recording callback is then driven by getStatus polls
        // every 300 ms, with a 10 s deadline checked in the loop.
        assertTrue( manager.sendCommandRequest( 3 ) );
        final long end = System.currentTimeMillis() + 10000;
        while (recording.getCount() > 0 && System.currentTimeMillis() < end)
        {
            manager.getStatus();
            Thread.sleep( 300 );
        }
        assertEquals( 0, recording.getCount() );
        // After the callback, the recorder's info file must report recording_status "1".
        assertEquals( "1", RecordingService.parseDotInfo(
                new ByteArrayInputStream( manager.getPatientInfo().getFileContent() ) ).get( "recording_status" ) );
    }
}
