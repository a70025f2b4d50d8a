/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

/**
 * A block of live ECG samples, three channels at the sample rate, in counts: 65536 counts span a
 * channel's full range.
 */
public class DataPointECG extends SampleBlock {
    DataPointECG() {
    }
}
