/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The recorder's system and recording state.
 */
public class DataPointStatus extends Observable {

    /**
     * What the recorder is doing with its memory card.
     */
    public enum RecordingStatus {
        /** A recording was asked for and is starting. */
        START_RECORDING,
        /** Recording. */
        RECORDING,
        /** Not recording. */
        STOPPED,
        /** Recording failed. */
        ERROR,
        /** No memory card. */
        NO_CARD
    }

    /**
     * The recorder's own state.
     */
    public enum SystemStatus {
        /** Switched on, not yet readied for use. */
        IDLE,
        /** Readied for use by the start initialization command. */
        INITIALIZED
    }

    private final SimulatedRecorder recorder;
    private RecordingStatus recordingStatus;
    private SystemStatus systemStatus;

    DataPointStatus(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the state from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        recordingStatus = recorder.recordingStatus();
        systemStatus = recorder.systemStatus();
    }

    /**
     * @return the recording state last read, null before the first update
     */
    public RecordingStatus getRecordingStatus() {
        return recordingStatus;
    }

    /**
     * @return the system state last read, null before the first update
     */
    public SystemStatus getSystemStatus() {
        return systemStatus;
    }
}
