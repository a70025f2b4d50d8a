/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The live heart rate. Observers are notified once a beat, on the stand-in's streaming thread.
 */
public class DataPointBPM extends Observable {
    private volatile int bpm;

    DataPointBPM() {
    }

    /**
     * @return the rate of the latest beat, in beats per minute
     */
    public int getBpm() {
        return bpm;
    }

    /** Hands the rate of a new beat to the observers. */
    void publish(int beatsPerMinute) {
        bpm = beatsPerMinute;
        setChanged();
        notifyObservers();
    }
}
