/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

/**
 * A block of live acceleration samples, three axes at 10 Hz, in counts: 16384 counts are 1 g.
 */
public class DataPointAccel extends SampleBlock {
    DataPointAccel() {
    }
}
