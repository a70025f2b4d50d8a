/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The temperature the recorder measures.
 */
public class DataPointTemperature extends Observable {
    private final SimulatedRecorder recorder;
    private double temperature;

    DataPointTemperature(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the temperature from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        temperature = recorder.temperature();
    }

    /**
     * @return degrees Celsius, as last read
     */
    public double getTemperature() {
        return temperature;
    }
}
