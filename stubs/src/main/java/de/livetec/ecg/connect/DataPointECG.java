/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * A block of live ECG samples, three channels at the sample rate, in counts: 65536 counts span a
 * channel's full range. Observers are notified once a block, on the stand-in's streaming thread.
 */
public class DataPointECG extends Observable {
    private volatile short[][] dataArray = new short[3][0];

    DataPointECG() {
    }

    /**
     * @return samples per row of the latest block
     */
    public int length() {
        return dataArray[0].length;
    }

    /**
     * @return the latest block, one short array a channel; a new array each block
     */
    public short[][] getDataArray() {
        return dataArray;
    }

    /** Hands a new ECG block to the observers. */
    void publish(short[][] block) {
        dataArray = block;
        setChanged();
        notifyObservers();
    }
}
