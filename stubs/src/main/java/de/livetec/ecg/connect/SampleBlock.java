/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * A block of live samples, three rows (channels or axes), in counts. Observers are notified once
 * a block, on the stand-in's streaming thread.
 */
abstract class SampleBlock extends Observable {
    private volatile short[][] dataArray = new short[3][0];

    /**
     * @return samples per row of the latest block
     */
    public int length() {
        return dataArray[0].length;
    }

    /**
     * @return the latest block, one short array a row; a new array each block
     */
    public short[][] getDataArray() {
        return dataArray;
    }

    /** Hands a new block to the observers. */
    void publish(short[][] block) {
        dataArray = block;
        setChanged();
        notifyObservers();
    }
}
