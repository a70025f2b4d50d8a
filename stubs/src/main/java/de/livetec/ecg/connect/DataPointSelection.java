/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * Which live data the recorder streams. While the mask is not 0 it streams ECG, acceleration and
 * heart rate; at 0 it stops.
 */
public class DataPointSelection extends Observable {
    private final SimulatedRecorder recorder;

    DataPointSelection(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Sets the mask on the recorder, then notifies this data point's observers.
     *
     * @param mask 0 to stop streaming, anything else to stream
     * @throws IntelliException if no link is open
     */
    public void setSelectionMask(int mask) throws IntelliException {
        recorder.setSelectionMask(mask);
        setChanged();
        notifyObservers();
    }

    /**
     * @return the recorder's mask; it falls back to 0 when the link closes
     */
    public int getSelectionMask() {
        return recorder.selectionMask();
    }
}
