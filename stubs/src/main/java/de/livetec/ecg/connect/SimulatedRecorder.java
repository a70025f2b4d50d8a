/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One simulated recorder: its patient file, recording, system state, gains, sensors and live
 * stream. It keeps that state for the life of the process, linked or not. Only the remote in the
 * scanner package uses this class, which is why its entry points are public; the data points reach
 * the rest through package-private methods.
 */
public final class SimulatedRecorder {
    private static final Logger logger = LoggerFactory.getLogger(SimulatedRecorder.class);

    private static final int PATIENT_FILE_ID = 16;
    private static final String[] PATIENT_KEYS =
        {"id", "first_name", "last_name", "sex", "pace_maker", "date_of_birth", "start_date"};

    /** recording_status codes of the patient file. */
    private static final int PREPARED = 0;
    private static final int RECORDING = 1;
    private static final int RECORDED = 2;

    /** Gains the amplifier accepts, lowest first. */
    private static final int[] GAINS = {1, 2, 3, 4, 6, 8, 12};
    /** Full range of a channel at gain 1, in microvolts; 65536 counts span it. */
    private static final double FULL_RANGE_AT_GAIN_1 = 4800000;
    private static final double COUNTS_PER_FULL_RANGE = 65536;
    /** Autogain keeps each signal peak within this share of the counts a channel can reach. */
    private static final double AUTOGAIN_HEADROOM = 0.8;
    private static final double ACCEL_COUNTS_PER_G = 16384;

    private static final int SAMPLE_RATE = 250;
    private static final int BLOCK_MILLIS = 100;
    private static final int ECG_SAMPLES_PER_BLOCK = SAMPLE_RATE * BLOCK_MILLIS / 1000;
    private static final long START_RECORDING_MILLIS = 1000;
    private static final long AUTOGAIN_MILLIS = 1500;

    private static final String VERSION = "1.0.0 (stand-in)";
    private static final int[] LEAD_IMPEDANCE = {4700, 5600, 3900};

    private final String btAddr;
    private final long poweredOnAt = System.currentTimeMillis();
    private final SimulatedBody body = new SimulatedBody(SAMPLE_RATE);
    private final Map<String, Observable> dataPoints = new HashMap<>();
    private final DataPointECG ecgData = new DataPointECG();
    private final DataPointAccel accelData = new DataPointAccel();
    private final DataPointBPM bpmData = new DataPointBPM();

    private boolean linked;
    private DataPointStatus.SystemStatus systemStatus = DataPointStatus.SystemStatus.IDLE;
    private DataPointStatus.RecordingStatus recordingStatus = DataPointStatus.RecordingStatus.STOPPED;
    /** The patient lines last written, or null while the recorder has no patient. */
    private byte[] patientText;
    private int fileStatus = PREPARED;
    private long recordingStartedAt;
    private long recordedSeconds;
    /** When the clock was last set from the computer, 0 while it never was. */
    private long clockSetAt;
    private final int[] gains = {6, 6, 6};
    private final DataPointFilter.HighPass highPass = DataPointFilter.HighPass.HZ_0_05;
    private final DataPointFilter.LowPass lowPass = DataPointFilter.LowPass.HZ_35;
    private final DataPointFilter.Notch notch = DataPointFilter.Notch.HZ_50;
    private int selectionMask;
    /** The thread streaming live data, null while none does. */
    private Thread stream;

    /**
     * Creates a recorder as it is after power-on: no patient, nothing recorded, idle.
     *
     * @param btAddr its address, used in log lines and thread names
     */
    public SimulatedRecorder(String btAddr) {
        this.btAddr = btAddr;
        dataPoints.put("Version", new DataPointVersion(this));
        dataPoints.put("File", new DataPointFile(this));
        dataPoints.put("Time", new DataPointTime(this));
        dataPoints.put("Battery", new DataPointBattery(this));
        dataPoints.put("Temperature", new DataPointTemperature(this));
        dataPoints.put("Status", new DataPointStatus(this));
        dataPoints.put("SampleRate", new DataPointSampleRate(this));
        dataPoints.put("ADSChannelParams", new DataPointADSChannelParams(this));
        dataPoints.put("ChannelScale", new DataPointChannelScale(this));
        dataPoints.put("Filter", new DataPointFilter(this));
        dataPoints.put("LeadStatus", new DataPointLeadStatus(this));
        dataPoints.put("Selection", new DataPointSelection(this));
        dataPoints.put("ECGData", ecgData);
        dataPoints.put("AccelData", accelData);
        dataPoints.put("BPMData", bpmData);
    }

    /**
     * Returns the data point of that name; the same object every time.
     *
     * @param name data point name, such as "Status"
     * @return the data point, or null for a name this recorder does not have
     */
    public Observable getDataPoint(String name) {
        final Observable dataPoint = dataPoints.get(name);
        if (null == dataPoint) {
            logger.warn("Recorder {} has no data point named {}", btAddr, name);
        }
        return dataPoint;
    }

    /**
     * Opens or closes the link. Closing it also stops the live stream.
     *
     * @param linked whether a link is open
     */
    public synchronized void setLinked(boolean linked) {
        this.linked = linked;
        if (!linked) {
            selectionMask = 0;
            stream = null;
        }
    }

    /**
     * The patient file as the recorder advertises it, readable without a link.
     *
     * @return the file text: the patient lines, then recording_status and recording_length
     */
    public synchronized byte[] patientFile() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (null == patientText) {
            for (String key : PATIENT_KEYS) {
                writeLine(out, key, "(null)");
            }
        } else {
            out.writeBytes(patientText);
            if (patientText.length > 0 && patientText[patientText.length - 1] != '\n') {
                out.write('\n');
            }
        }
        writeLine(out, "recording_status", String.valueOf(fileStatus));
        writeLine(out, "recording_length", String.valueOf(recordingSeconds()));
        return out.toByteArray();
    }

    /**
     * Readies the recorder for use.
     *
     * @throws IntelliException if no link is open
     */
    public synchronized void startInitialization() throws IntelliException {
        checkLinked();
        systemStatus = DataPointStatus.SystemStatus.INITIALIZED;
        logger.info("Recorder {} initialized", btAddr);
    }

    /**
     * Starts recording; the status reads START_RECORDING for about a second, then RECORDING. A
     * recording already running goes on.
     *
     * @throws IntelliException if no link is open
     */
    public synchronized void startRecording() throws IntelliException {
        checkLinked();
        if (RECORDING == fileStatus) {
            logger.info("Recorder {} is already recording", btAddr);
            return;
        }
        recordingStatus = DataPointStatus.RecordingStatus.START_RECORDING;
        fileStatus = RECORDING;
        recordingStartedAt = System.currentTimeMillis();
        recordedSeconds = 0;
        logger.info("Recorder {} starts recording", btAddr);
    }

    /**
     * Stops recording; a recording in progress becomes recorded.
     *
     * @throws IntelliException if no link is open
     */
    public synchronized void stopRecording() throws IntelliException {
        checkLinked();
        if (RECORDING == fileStatus) {
            recordedSeconds = recordingSeconds();
            fileStatus = RECORDED;
        }
        recordingStatus = DataPointStatus.RecordingStatus.STOPPED;
        logger.info("Recorder {} stopped recording", btAddr);
    }

    /**
     * Deletes every recording and the patient, leaving the recorder prepared for a new one.
     *
     * @throws IntelliException if no link is open
     */
    public synchronized void deleteAllRecordings() throws IntelliException {
        checkLinked();
        recordingStatus = DataPointStatus.RecordingStatus.STOPPED;
        patientText = null;
        fileStatus = PREPARED;
        recordedSeconds = 0;
        logger.info("Recorder {} deleted all recordings", btAddr);
    }

    /**
     * Measures each channel for a while, then sets it to the largest gain at which its signal
     * peak stays within the headroom.
     *
     * @return true, or false if some channel overflows even at the lowest gain (it gets that gain)
     * @throws IntelliException if no link is open, or it closes during the measurement
     */
    public boolean autogain() throws IntelliException {
        checkLinked();
        try {
            Thread.sleep(AUTOGAIN_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IntelliException("autogain interrupted");
        }
        synchronized (this) {
            checkLinked();
            boolean allFit = true;
            final double limit = AUTOGAIN_HEADROOM * Short.MAX_VALUE;
            for (int channel = 0; channel < gains.length; channel++) {
                int chosen = 0;
                for (int gain : GAINS) {
                    if (toCounts(body.peak(channel), fullRangeAt(gain)) <= limit) {
                        chosen = gain;
                    }
                }
                if (0 == chosen) {
                    chosen = GAINS[0];
                    allFit = false;
                }
                gains[channel] = chosen;
            }
            logger.info("Recorder {} autogain chose gains {}, {}, {}", btAddr, gains[0], gains[1], gains[2]);
            return allFit;
        }
    }

    synchronized void checkLinked() throws IntelliException {
        if (!linked) {
            throw new IntelliException("no link to recorder " + btAddr);
        }
    }

    String version() {
        return VERSION;
    }

    synchronized byte[] readFile(int fileId) throws IntelliException {
        checkLinked();
        checkFileId(fileId);
        return patientFile();
    }

    synchronized void writeFile(int fileId, byte[] content) throws IntelliException {
        checkLinked();
        checkFileId(fileId);
        patientText = content.clone();
        logger.info("Recorder {} stored a patient file of {} bytes", btAddr, content.length);
    }

    synchronized void setClock() throws IntelliException {
        checkLinked();
        clockSetAt = System.currentTimeMillis();
        logger.debug("Recorder {} clock set at {}", btAddr, clockSetAt);
    }

    /** Drains about one percent every ten minutes since power-on. */
    int batteryLevel() {
        return Math.max(1, 86 - (int) (minutesOn() / 10));
    }

    int batteryVoltage() {
        return 3450 + 7 * batteryLevel();
    }

    /** Warms from 30 °C towards skin temperature, to a tenth of a degree. */
    double temperature() {
        final double celsius = 30 + 3.2 * (1 - Math.exp(-minutesOn() / 15));
        return Math.round(celsius * 10) / 10.0;
    }

    synchronized DataPointStatus.RecordingStatus recordingStatus() {
        if (DataPointStatus.RecordingStatus.START_RECORDING == recordingStatus
            && System.currentTimeMillis() - recordingStartedAt >= START_RECORDING_MILLIS) {
            recordingStatus = DataPointStatus.RecordingStatus.RECORDING;
        }
        return recordingStatus;
    }

    synchronized DataPointStatus.SystemStatus systemStatus() {
        return systemStatus;
    }

    int sampleRate() {
        return SAMPLE_RATE;
    }

    synchronized int[] gains() {
        return gains.clone();
    }

    synchronized void setGain(int channel, int gain) throws IntelliException {
        checkLinked();
        checkChannel(channel);
        for (int allowed : GAINS) {
            if (allowed == gain) {
                gains[channel] = gain;
                logger.info("Recorder {} channel {} gain set to {}", btAddr, channel, gain);
                return;
            }
        }
        throw new IntelliException("gain " + gain + " not supported");
    }

    synchronized double[] fullRanges() {
        final double[] ranges = new double[gains.length];
        for (int channel = 0; channel < gains.length; channel++) {
            ranges[channel] = fullRangeAt(gains[channel]);
        }
        return ranges;
    }

    DataPointFilter.HighPass highPass() {
        return highPass;
    }

    DataPointFilter.LowPass lowPass() {
        return lowPass;
    }

    DataPointFilter.Notch notch() {
        return notch;
    }

    /** Each lead's impedance in ohms, drifting slowly by a few hundred ohms. */
    int[] leadImpedances() {
        final double minutes = minutesOn();
        final int[] ohms = new int[LEAD_IMPEDANCE.length];
        for (int lead = 0; lead < ohms.length; lead++) {
            ohms[lead] = LEAD_IMPEDANCE[lead] + (int) (300 * Math.sin(minutes / 3 + lead));
        }
        return ohms;
    }

    synchronized int selectionMask() {
        return selectionMask;
    }

    /** Streams while the mask is non-zero, stops at zero. */
    synchronized void setSelectionMask(int mask) throws IntelliException {
        checkLinked();
        selectionMask = mask;
        if (0 == mask) {
            stream = null;
        } else if (null == stream) {
            stream = new Thread(new Runnable() {
                @Override
                public void run() {
                    streamLoop();
                }
            }, "stand-in stream " + btAddr);
            stream.setDaemon(true);
            stream.start();
        }
    }

    private void streamLoop() {
        final Thread self = Thread.currentThread();
        logger.debug("Recorder {} starts streaming", btAddr);
        long nextBlockAt = System.currentTimeMillis();
        while (true) {
            final short[][] ecg = new short[SimulatedBody.CHANNELS][];
            final short[][] accel = new short[3][1];
            final int bpm;
            synchronized (this) {
                if (stream != self) {
                    logger.debug("Recorder {} stops streaming", btAddr);
                    return;
                }
                final double[] ranges = fullRanges();
                final double[][] microvolts = body.nextEcg(ECG_SAMPLES_PER_BLOCK);
                for (int channel = 0; channel < ecg.length; channel++) {
                    ecg[channel] = new short[ECG_SAMPLES_PER_BLOCK];
                    for (int i = 0; i < ECG_SAMPLES_PER_BLOCK; i++) {
                        ecg[channel][i] = toShort(toCounts(microvolts[channel][i], ranges[channel]));
                    }
                }
                final double[] g = body.acceleration();
                for (int axis = 0; axis < accel.length; axis++) {
                    accel[axis][0] = toShort(g[axis] * ACCEL_COUNTS_PER_G);
                }
                bpm = body.takeNewBeat();
            }
            try {
                ecgData.publish(ecg);
                accelData.publish(accel);
                if (0 != bpm) {
                    bpmData.publish(bpm);
                }
            } catch (RuntimeException e) {
                logger.error("An observer of recorder {} failed", btAddr, e);
            }
            nextBlockAt += BLOCK_MILLIS;
            try {
                Thread.sleep(Math.max(0, nextBlockAt - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Seconds recorded: growing while recording, fixed once recorded. */
    private long recordingSeconds() {
        switch (fileStatus) {
            case RECORDING:
                return (System.currentTimeMillis() - recordingStartedAt) / 1000;
            case RECORDED:
                return recordedSeconds;
            default:
                return 0;
        }
    }

    private double minutesOn() {
        return (System.currentTimeMillis() - poweredOnAt) / 60000.0;
    }

    private void checkFileId(int fileId) throws IntelliException {
        if (PATIENT_FILE_ID != fileId) {
            throw new IntelliException("no file with id " + fileId);
        }
    }

    private void checkChannel(int channel) throws IntelliException {
        if (channel < 0 || channel >= gains.length) {
            throw new IntelliException("no channel " + channel);
        }
    }

    private static double fullRangeAt(int gain) {
        return FULL_RANGE_AT_GAIN_1 / gain;
    }

    private static double toCounts(double microvolts, double fullRange) {
        return microvolts * COUNTS_PER_FULL_RANGE / fullRange;
    }

    private static short toShort(double counts) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(counts)));
    }

    private static void writeLine(ByteArrayOutputStream out, String key, String value) {
        out.writeBytes((key + " = \"" + value + "\"\n").getBytes(StandardCharsets.UTF_8));
    }
}
