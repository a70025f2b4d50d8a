/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Random;

/**
 * The wearer a simulated recorder is attached to: a steady heartbeat (P wave, QRS complex, T wave)
 * seen on three channels, each with its own electrode offset and amplitude, and a body that moves a
 * little. Not thread-safe; the recorder calls it under its own lock.
 */
final class SimulatedBody {
    static final int CHANNELS = 3;

    /** Electrode (DC) offset of each channel at the amplifier input, in microvolts. */
    private static final double[] ELECTRODE_OFFSET = {120000, 230000, 300000};

    /** R wave height of each channel, in microvolts. */
    private static final double[] BEAT_AMPLITUDE = {1200, 1600, 1000};

    /** The waves of one beat: time after the beat starts (s), width (s), height (share of R). */
    private static final double[][] WAVES = {
        {0.100, 0.025, 0.12},  // P
        {0.215, 0.008, -0.12}, // Q
        {0.235, 0.010, 1.00},  // R
        {0.255, 0.010, -0.25}, // S
        {0.460, 0.040, 0.30},  // T
    };

    /** The heart rate wanders between these two, in beats per minute. */
    private static final int MIN_BPM = 71;
    private static final int MAX_BPM = 73;

    private final Random random = new Random();
    private final int sampleRate;

    private long sample;
    private long beatStart;
    private int beatSamples;
    private int bpm;
    private boolean beatPending;

    SimulatedBody(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * The largest voltage a channel sees at the amplifier input: its electrode offset plus the
     * beat, in microvolts.
     */
    double peak(int channel) {
        return Math.abs(ELECTRODE_OFFSET[channel]) + BEAT_AMPLITUDE[channel];
    }

    /**
     * The next samples of every channel in microvolts, after the recorder's high-pass filter has
     * taken the electrode offset away.
     */
    double[][] nextEcg(int samples) {
        final double[][] block = new double[CHANNELS][samples];
        for (int i = 0; i < samples; i++) {
            if (sample - beatStart >= beatSamples) {
                startBeat();
            }
            final double shape = beatShape((sample - beatStart) / (double) sampleRate);
            final double wander = 20 * Math.sin(2 * Math.PI * 0.2 * sample / sampleRate);
            for (int channel = 0; channel < CHANNELS; channel++) {
                block[channel][i] = BEAT_AMPLITUDE[channel] * shape + wander + 4 * random.nextGaussian();
            }
            sample++;
        }
        return block;
    }

    /**
     * The heart rate of a beat that started since the last call, or 0 if none did.
     */
    int takeNewBeat() {
        if (!beatPending) {
            return 0;
        }
        beatPending = false;
        return bpm;
    }

    /**
     * Acceleration of the recorder in g on its three axes now: gravity on the third axis plus a
     * little movement of the wearer.
     */
    double[] acceleration() {
        final double t = sample / (double) sampleRate;
        return new double[] {
            0.03 * Math.sin(2 * Math.PI * 0.30 * t) + 0.005 * random.nextGaussian(),
            0.02 * Math.sin(2 * Math.PI * 0.17 * t + 1) + 0.005 * random.nextGaussian(),
            1.00 + 0.01 * Math.sin(2 * Math.PI * 0.50 * t) + 0.005 * random.nextGaussian(),
        };
    }

    private void startBeat() {
        beatStart = sample;
        bpm = MIN_BPM + random.nextInt(MAX_BPM - MIN_BPM + 1);
        beatSamples = Math.round(60f * sampleRate / bpm);
        beatPending = true;
    }

    private static double beatShape(double t) {
        double value = 0;
        for (double[] wave : WAVES) {
            final double x = (t - wave[0]) / wave[1];
            value += wave[2] * Math.exp(-x * x / 2);
        }
        return value;
    }
}
