/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The recorder's clock.
 */
public class DataPointTime extends Observable {
    private final SimulatedRecorder recorder;

    DataPointTime(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Sets the recorder's clock to this computer's time.
     *
     * @throws IntelliException if no link is open
     */
    public void setCurrentTime() throws IntelliException {
        recorder.setClock();
    }
}
