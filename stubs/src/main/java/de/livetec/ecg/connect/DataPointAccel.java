/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * A block of live acceleration samples, three axes at 10 Hz, in counts: 16384 counts are 1 g.
 * Observers are notified once a block, on the stand-in's streaming thread.
 */
public class DataPointAccel extends Observable {
    private volatile short[][] dataArray = new short[3][0];

    DataPointAccel() {
    }

    /**
     * @return samples per row of the latest block
     */
    public int length() {
        return dataArray[0].length;
    }

    /**
     * @return the latest block, one short array an axis; a new array each block
     */
    public short[][] getDataArray() {
        return dataArray;
    }

    /** Hands a new acceleration block to the observers. */
    void publish(short[][] block) {
        dataArray = block;
        setChanged();
        notifyObservers();
    }
}
