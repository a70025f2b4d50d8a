/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The skin contact of each ECG lead.
 */
public class DataPointLeadStatus extends Observable {
    private final SimulatedRecorder recorder;
    private int[] impedances = new int[0];

    DataPointLeadStatus(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the lead impedances from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        impedances = recorder.leadImpedances();
    }

    /**
     * @param lead lead, from 0
     * @return its impedance in ohms, as last read
     */
    public int getLeadStatus(int lead) {
        return impedances[lead];
    }
}
