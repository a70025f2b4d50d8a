/*
 * Drives one device at a time through a shared scanner. connect looks up the remote by Bluetooth
 * address, registers a callback that copies link events into the connected and inProgress flags
 * and forwards them to connection listeners, and then starts the link. Each query or command after
 * that runs as a Callable on a shared thread pool and is awaited with a fixed timeout. These calls
 * use the remote that connect set; the disconnect and error callbacks clear it, and only then does
 * connect accept another address. Status reads also push the recording state to recording
 * listeners.
 */
package de.eltetia.livetec.ecg.com.bluetooth;

import de.livetec.ecg.connect.DataPointADSChannelParams;
import de.livetec.ecg.connect.DataPointBattery;
import de.livetec.ecg.connect.DataPointChannelScale;
import de.livetec.ecg.connect.DataPointFile;
import de.livetec.ecg.connect.DataPointFilter;
import de.livetec.ecg.connect.DataPointLeadStatus;
import de.livetec.ecg.connect.DataPointSampleRate;
import de.livetec.ecg.connect.DataPointSelection;
import de.livetec.ecg.connect.DataPointStatus;
import de.livetec.ecg.connect.DataPointTemperature;
import de.livetec.ecg.connect.DataPointTime;
import de.livetec.ecg.connect.DataPointVersion;
import de.livetec.ecg.connect.IntelliRemoteListener;
import de.livetec.ecg.connect.scanner.LiveECGRemote;
import de.livetec.ecg.connect.scanner.LiveECGScanner;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton reached through getInstance, because the constructor is private. The scanner, the
 * pool and both listener sets are static, so they stay shared no matter how many references to the
 * instance exist.
 */
public class ConnectionManager {
    private final static Logger	logger                        = LoggerFactory.getLogger(ConnectionManager.class);

    private static ConnectionManager instance;

    /**
     * The single scanner for the process: connect takes remotes from it and disconnectAll shuts it
     * down.
     */
    private final static LiveECGScanner scanner = new LiveECGScanner();

    /**
     * The current device, or null when none is held. connect sets it, and the disconnected and
     * error callbacks clear it, which is what lets connect run again for a new address.
     */
    private LiveECGRemote remote;

    /**
     * The pool every device call runs on. Only submit is used, so it serves as a plain pool of 20
     * core threads: a call stuck past its timeout holds one thread while later calls run on the
     * others.
     */
    private static final ExecutorService executorService       = Executors.newScheduledThreadPool(20);

    /**
     * This is a set, so registering the same listener twice still notifies it only once per event.
     * Listeners are told in the order they registered: the device view, which switches to the
     * live tab on connect, before the live view.
     */
    private static final HashSet<ConnectionStateListener> connectionStateListeners = new LinkedHashSet<>();

    /**
     * Iteration order here is not insertion order, unlike the connection listeners. A listener
     * added twice is still called only once per state.
     */
    private static final HashSet<RecordingStateListener> recordingStateListeners = new HashSet<>();

    /**
     * True only from onConnected until the next connecting, disconnecting, disconnected or error
     * event.
     */
    private boolean connected;

    /**
     * Set while a connect or disconnect has started but not finished. For example,
     * onStartConnecting gives connected=false and inProgress=true, onConnected gives true and
     * false, and onDisconnected or onError gives false and false.
     */
    private boolean inProgress;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ConnectionManager getInstance() {
        if (null == instance) {
            instance = new ConnectionManager();
        }

        return instance;
    }

    private ConnectionManager() {
    }

    public LiveECGScanner getScanner() {
        return scanner;
    }

    /**
     * While a remote is held, the request is only logged and ignored, so a second address cannot
     * connect until the first has disconnected or failed. The callback is registered under this
     * manager as its key before startConnect runs, so events raised by the connect attempt reach
     * it, and the same key is used later to remove it.
     */
    public void connect(final String btAddr) {
        logger.debug("Connecting to remote, btAddr={}", btAddr);
        if (null != remote) {
            logger.error("Device already connected, btAddr={}", remote.getBtAddr());
            return;
        }

        remote = scanner.getRemote(btAddr);

        logger.trace("Before addListener");
        remote.addListener(this, new IntelliRemoteListener() {

            @Override
            public void onStartConnecting() {
                logger.trace("Start connecting, remote={}", btAddr);
                connected = false;
                inProgress = true;
                // The flags are changed before listeners are told, so a listener that calls
                // isConnected or isInProgress sees the new state.
                for (ConnectionStateListener listener : connectionStateListeners) {
                    listener.onConnecting();
                }
            }

            @Override
            public void onConnected() {
                logger.trace("Connected, remote={}", btAddr);
                connected = true;
                inProgress = false;
                for (ConnectionStateListener listener : connectionStateListeners) {
                    listener.onConnected();
                }
            }

            @Override
            public void onStartDisconnecting() {
                logger.trace("Start disconnecting, remote={}", btAddr);
                connected = false;
                inProgress = true;
                for (ConnectionStateListener listener : connectionStateListeners) {
                    listener.onStopping();
                }
            }

            @Override
            public void onDisconnected() {
                logger.trace("Disconnected, remote={}", btAddr);
                connected = false;
                inProgress = false;
                for (ConnectionStateListener listener : connectionStateListeners) {
                    listener.onDisconnected();
                }
                // Listeners are notified before the remote is dropped, so they can still read
                // getRemote. Removing the callback by its key and nulling remote afterwards frees
                // connect for a new address.
                remote.removeListener(ConnectionManager.this);
                remote = null;
            }

            @Override
            public void onError(Exception e) {
                // An error is reported to listeners as a plain disconnect, because
                // ConnectionStateListener has no error event. It resets the flags and releases the
                // remote the same way a disconnect does.
                connected = false;
                inProgress = false;
                logger.error("Connection error, message=" + e.getMessage(), e);
                for (ConnectionStateListener observer : connectionStateListeners) {
                    observer.onDisconnected();
                }
                remote.removeListener(ConnectionManager.this);
                remote = null;
            }
        });
        logger.trace("Before startConnect()");
        remote.startConnect(ConnectionManager.this);
        logger.trace("After startConnect()");
    }

    /**
     * Runs the disconnect on the pool and waits at most 3000 ms. A timeout, an interrupt or any
     * exception escaping the task yields false; the task itself is not cancelled. The scanner is
     * shut down on the no-remote, success and IOException paths, so an exit still stops the
     * scanner even when no link is open.
     */
    public boolean disconnectForExit() {
        final Future<Boolean> future = executorService.submit(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                if (null == remote) {
                    logger.error("Device not connected...");
                    disconnectAll();
                    return true;
                }
                try {
                    logger.trace("Before remote.disconnectForExit()");
                    // The link is ended by the manager that opened it, not by this Callable.
                    remote.disconnect(ConnectionManager.this);
                    logger.trace("After remote.disconnectForExit()");
                    disconnectAll();

                } catch (IOException e) {
                    logger.error(String.format("Error disconnecting, btAddr=%s message=%s", remote.getBtAddr(), e.getMessage()), e);
                    disconnectAll();
                    return false;
                }

                return true;
            }
        });

        try {
            return future.get(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            return false;
        }
    }

    /**
     * Shuts down the shared scanner, which the log describes as shutting down all connected
     * devices. Failures are only logged, so the caller cannot tell whether the shutdown worked.
     */
    public void disconnectAll() {
        try {
            logger.info("Shutting down all connected devices");
            scanner.shutdown();
        } catch (InterruptedException | IOException e) {
            logger.error("Error shutting down all connected devices, message=" + e.getMessage(), e);
        }
    }

    /**
     * Returns null when no device is held.
     */
    public LiveECGRemote getRemote() {
        return remote;
    }

    /**
     * The device reads below share this pattern: a task looks up the named data point on the
     * remote, casts it, calls update and returns a value or the data point itself. future.get
     * wraps any failure inside the task in ExecutionException and throws TimeoutException after
     * the limit, here 2000 ms. With no remote, the lookup throws NullPointerException, which also
     * arrives wrapped.
     */
    public String getVersion() throws Exception {
        final Future<String> future = executorService.submit(new Callable<String>() {

            @Override
            public String call() throws Exception {
                DataPointVersion dp = (DataPointVersion) remote.getDP("Version");
                dp.update();
                return dp.getVersionString();
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the refreshed file data point itself rather than its contents, and allows a longer
     * limit of 5000 ms.
     */
    public DataPointFile getPatientInfo() throws Exception {
        final Future<DataPointFile> future = executorService.submit(new Callable<DataPointFile>() {

            @Override
            public DataPointFile call() throws Exception {
                DataPointFile dp = (DataPointFile) remote.getDP("File");
                // file id of the patient info on the device
                dp.setFileID(16);
                dp.update();
                return dp;
            }
        });

        return future.get(5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Each entry becomes one line of the form key = "value" followed by a newline; for example,
     * {name=Ann} gives name = "Ann" and a newline. Lines follow HashMap iteration order, and the
     * text is sent as bytes in the platform default charset. The result is true whenever writeFile
     * returns without throwing within 5000 ms.
     */
    public boolean writePatientInfo(HashMap<String, String> data) throws Exception {
        final StringBuilder stringBuilder = new StringBuilder();
        for (String key : data.keySet()) {
            stringBuilder.append(key);
            stringBuilder.append(" = ");
            stringBuilder.append("\"");
            stringBuilder.append(data.get(key));
            stringBuilder.append("\"\n");
        }

        final Future<Boolean> future = executorService.submit(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                DataPointFile dp = (DataPointFile) remote.getDP("File");
                // file id of the patient info on the device
                dp.setFileID(16);
                dp.writeFile(stringBuilder.toString().getBytes());
                return true;
            }
        });

        return future.get(5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the device clock through the Time data point. A result of true only means no exception
     * occurred within 2000 ms.
     */
    public boolean setCurrentTime() throws Exception {
        final Future<Boolean> future = executorService.submit(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                DataPointTime dp = (DataPointTime) remote.getDP("Time");
                dp.setCurrentTime();
                return true;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    public DataPointBattery getBatteryStatus() throws Exception {
        final Future<DataPointBattery> future = executorService.submit(new Callable<DataPointBattery>() {

            @Override
            public DataPointBattery call() throws Exception {
                DataPointBattery dp = (DataPointBattery) remote.getDP("Battery");
                dp.update();
                return dp;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    public Double getTemperature() throws Exception {
        final Future<Double> future = executorService.submit(new Callable<Double>() {

            @Override
            public Double call() throws Exception {
                DataPointTemperature dp = (DataPointTemperature) remote.getDP("Temperature");
                dp.update();
                return dp.getTemperature();
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Besides returning the status, the task forwards the recording state to the recording
     * listeners on the pool thread before it returns. Slow listeners therefore count against the
     * 2000 ms limit. The listeners are notified on every poll, not only when the state changes.
     */
    public DataPointStatus getStatus() throws Exception {
        final Future<DataPointStatus> future = executorService.submit(new Callable<DataPointStatus>() {

            @Override
            public DataPointStatus call() throws Exception {
                DataPointStatus dp = (DataPointStatus) remote.getDP("Status");
                dp.update();
                notifyRecordingStateListeners(dp.getRecordingStatus());
                return dp;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Calls one listener method per listener, chosen by the state. A state not named in a case
     * falls to default and notifies nobody.
     */
    private void notifyRecordingStateListeners(DataPointStatus.RecordingStatus state) {
        for (RecordingStateListener listener : recordingStateListeners) {
            switch (state) {
                case START_RECORDING:
                    listener.onStartRecording();
                    break;
                case RECORDING:
                    listener.onRecording();
                    break;
                case STOPPED:
                    listener.onRecordingStopped();
                    break;
                case ERROR:
                    listener.onRecordingError();
                    break;
                case NO_CARD:
                    listener.onNoCard();
                default:
                    break;
            }
        }
    }

    public Integer getSampleRate() throws Exception {
        final Future<Integer> future = executorService.submit(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                DataPointSampleRate dp = (DataPointSampleRate) remote.getDP("SampleRate");
                dp.update();
                return dp.getSampleRate();
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Passes the channel and gain mode straight to setGain. A result of true only means the call
     * returned without throwing.
     */
    public boolean sendSetAdsChParamPhys(final int channel, final int gainMode) throws Exception {
        final Future<Boolean> future = executorService.submit(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                DataPointADSChannelParams dp = (DataPointADSChannelParams) remote.getDP("ADSChannelParams");
                dp.setGain(channel, gainMode);
                return true;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    public DataPointADSChannelParams getADSChannelParams() throws Exception {
        final Future<DataPointADSChannelParams> future = executorService.submit(new Callable<DataPointADSChannelParams>() {

            @Override
            public DataPointADSChannelParams call() throws Exception {
                DataPointADSChannelParams dp = (DataPointADSChannelParams) remote.getDP("ADSChannelParams");
                dp.update();
                return dp;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    public DataPointChannelScale getChannelScale() throws Exception {
        final Future<DataPointChannelScale> future = executorService.submit(new Callable<DataPointChannelScale>() {

            @Override
            public DataPointChannelScale call() throws Exception {
                DataPointChannelScale dp = (DataPointChannelScale) remote.getDP("ChannelScale");
                dp.update();
                return dp;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    /**
     * The filter read gets 5000 ms rather than the usual 2000 ms.
     */
    public DataPointFilter getFilterConfig() throws Exception {
        final Future<DataPointFilter> future = executorService.submit(new Callable<DataPointFilter>() {

            @Override
            public DataPointFilter call() throws Exception {
                DataPointFilter dp = (DataPointFilter) remote.getDP("Filter");
                dp.update();
                return dp;
            }
        });

        return future.get(5000, TimeUnit.MILLISECONDS);
    }

    public DataPointLeadStatus getLeadStatus() throws Exception {
        final Future<DataPointLeadStatus> future = executorService.submit(new Callable<DataPointLeadStatus>() {

            @Override
            public DataPointLeadStatus call() throws Exception {
                DataPointLeadStatus dp = (DataPointLeadStatus) remote.getDP("LeadStatus");
                dp.update();
                return dp;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the data selection mask on the device. A result of true means the calls finished
     * without throwing within 2000 ms.
     */
    public boolean sendSetDataSelectionRequest(final int selection) throws Exception {
        final Future<Boolean> future = executorService.submit(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                DataPointSelection sel = (DataPointSelection) remote.getDP("Selection");
                sel.setSelectionMask(selection);
                sel.getSelectionMask();
                return true;
            }
        });

        return future.get(2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Uses the default limit of 3000 ms.
     */
    public boolean sendCommandRequest(final int command) throws Exception {
        return sendCommandRequestWithTimeout(command, 3000);
    }

    /**
     * Maps a numeric code to a send method on the remote: 8 deletes all recordings, 7 starts
     * initialization, 3 starts recording and 4 stops it, each returning true once sent. Code 9
     * returns what the autogain command reports. The timeout is in milliseconds.
     */
    public boolean sendCommandRequestWithTimeout(final int command, int timeout) throws Exception {
        final Future<Boolean> future = executorService.submit(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                switch (command) {
                    case 8:
                        remote.sendDeleteAllRecordingsCommand();
                        return true;
                    case 7:
                        remote.sendStartInitializationCommand();
                        return true;
                    case 3:
                        remote.sendStartRecordingCommand();
                        return true;
                    case 4:
                        remote.sendStopRecordingCommand();
                        return true;
                    case 9:
                        return remote.sendAutogainCommand();
                }

                return null;
            }
        });

        return future.get(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Adding a listener that is already present changes nothing, since the set holds each listener
     * once.
     */
    public void addConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.add(listener);
    }

    public void addRecordingStateListener(RecordingStateListener listener) {
        recordingStateListeners.add(listener);
    }

    /**
     * Reflects the last callback event rather than a fresh query to the device.
     */
    public boolean isConnected() {
        return connected;
    }

    public boolean isInProgress() {
        return inProgress;
    }

}
