/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The gain of each ECG channel's amplifier.
 */
public class DataPointADSChannelParams extends Observable {
    private final SimulatedRecorder recorder;
    private int[] gains = new int[0];

    DataPointADSChannelParams(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the gains from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        gains = recorder.gains();
    }

    /**
     * @return the number of channels last read, 0 before the first update
     */
    public int getChannels() {
        return gains.length;
    }

    /**
     * @param channel channel, from 0
     * @return its gain as last read, such as 6
     */
    public int getGain(int channel) {
        return gains[channel];
    }

    /**
     * Sets a channel's gain on the recorder.
     *
     * @param channel channel, from 0
     * @param gain 1, 2, 3, 4, 6, 8 or 12
     * @throws IntelliException if no link is open, or the recorder has no such channel or gain
     */
    public void setGain(int channel, int gain) throws IntelliException {
        recorder.setGain(channel, gain);
        gains = recorder.gains();
    }
}
