/*
 * Receives the recording states that ConnectionManager reports each time it reads the device
 * status.
 */
package de.eltetia.livetec.ecg.com.bluetooth;

public interface RecordingStateListener {
    public void onStartRecording();

    public void onRecording();

    public void onRecordingStopped();

    public void onRecordingError();

    public void onNoCard();

    public void onCardError();
}
