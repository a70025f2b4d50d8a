/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The recorder's firmware version.
 */
public class DataPointVersion extends Observable {
    private final SimulatedRecorder recorder;
    private String versionString;

    DataPointVersion(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the version from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        versionString = recorder.version();
    }

    /**
     * @return the version last read, null before the first update
     */
    public String getVersionString() {
        return versionString;
    }
}
