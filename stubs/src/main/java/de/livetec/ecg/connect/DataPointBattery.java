/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The recorder's battery.
 */
public class DataPointBattery extends Observable {
    private final SimulatedRecorder recorder;
    private int batteryLevel;
    private int batteryVoltage;

    DataPointBattery(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the battery state from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        batteryLevel = recorder.batteryLevel();
        batteryVoltage = recorder.batteryVoltage();
    }

    /**
     * @return charge in percent, as last read
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * @return voltage in millivolts, as last read
     */
    public int getBatteryVoltage() {
        return batteryVoltage;
    }
}
