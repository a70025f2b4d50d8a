/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The full range of each ECG channel, which follows its gain.
 */
public class DataPointChannelScale extends Observable {
    private final SimulatedRecorder recorder;
    private double[] fullRanges = new double[0];

    DataPointChannelScale(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the ranges from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        fullRanges = recorder.fullRanges();
    }

    /**
     * @param channel channel, from 0
     * @return the microvolts that 65536 counts of that channel span, as last read
     */
    public double getFullRange(int channel) {
        return fullRanges[channel];
    }
}
