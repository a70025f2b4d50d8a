/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * The recorder's ECG filters.
 */
public class DataPointFilter extends Observable {

    /**
     * High-pass filter settings (first order).
     */
    public enum HighPass {
        /** No high pass. */
        OFF,
        /** 0.1 Hz. */
        HZ_0_1,
        /** 0.5 Hz. */
        HZ_0_5,
        /** 1 Hz. */
        HZ_1,
        /** 5 Hz. */
        HZ_5,
        /** 10 Hz. */
        HZ_10,
        /** 0.05 Hz. */
        HZ_0_05
    }

    /**
     * Low-pass filter settings (third order).
     */
    public enum LowPass {
        /** No low pass. */
        OFF,
        /** 35 Hz. */
        HZ_35,
        /** 50 Hz. */
        HZ_50,
        /** 70 Hz. */
        HZ_70,
        /** A third of the sample rate. */
        FS_3,
        /** 10 Hz. */
        HZ_10,
        /** 20 Hz. */
        HZ_20
    }

    /**
     * Notch filter settings, against mains hum.
     */
    public enum Notch {
        /** No notch. */
        OFF,
        /** 50 Hz. */
        HZ_50,
        /** 60 Hz. */
        HZ_60
    }

    private final SimulatedRecorder recorder;
    private HighPass highPassFilter;
    private LowPass lowPassFilter;
    private Notch notchFilter;

    DataPointFilter(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Reads the filter settings from the recorder.
     *
     * @throws IntelliException if no link is open
     */
    public void update() throws IntelliException {
        recorder.checkLinked();
        highPassFilter = recorder.highPass();
        lowPassFilter = recorder.lowPass();
        notchFilter = recorder.notch();
    }

    /**
     * @return the high pass last read, null before the first update
     */
    public HighPass getHighPassFilter() {
        return highPassFilter;
    }

    /**
     * @return the low pass last read, null before the first update
     */
    public LowPass getLowPassFilter() {
        return lowPassFilter;
    }

    /**
     * @return the notch last read, null before the first update
     */
    public Notch getNotchFilter() {
        return notchFilter;
    }
}
