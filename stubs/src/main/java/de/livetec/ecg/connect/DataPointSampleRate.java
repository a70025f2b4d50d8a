/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The ECG sample rate.
 */
public class DataPointSampleRate extends Observable {
    private final SimulatedRecorder recorder;
    private int sampleRate;

    DataPointSampleRate(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the sample rate from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        sampleRate = recorder.sampleRate();
    }

    /**
     * @return samples per second and channel, as last read
     */
    public int getSampleRate() {
        return sampleRate;
    }
}
