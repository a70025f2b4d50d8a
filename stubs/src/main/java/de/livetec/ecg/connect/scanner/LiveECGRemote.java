/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect.scanner;

import de.livetec.ecg.connect.IntelliException;
import de.livetec.ecg.connect.IntelliRemoteListener;
import de.livetec.ecg.connect.SimulatedRecorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One recorder as seen over the radio: its link, the listeners that follow the link, and the
 * recorder's commands and data points. Get it from {@link LiveECGScanner#getRemote(String)}; there
 * is one per address for the life of the process, and the recorder behind it keeps its state.
 */
public class LiveECGRemote {
    private static final Logger logger = LoggerFactory.getLogger(LiveECGRemote.class);

    /** Time until the recorder answers a connect, then time to set the link up. */
    private static final long PAGE_MILLIS = 150;
    private static final long LINK_SETUP_MILLIS = 150;
    /** How often an open link checks that the recorder is still in range. */
    private static final long MONITOR_MILLIS = 1000;

    private enum Event { START_CONNECTING, CONNECTED, START_DISCONNECTING, DISCONNECTED, ERROR }

    /** A link being opened or open, and who opened it. */
    private static final class Link {
        private final Object owner;

        private Link(Object owner) {
            this.owner = owner;
        }
    }

    private final String btAddr;
    private final SimulatedRecorder recorder;
    private final Map<Object, IntelliRemoteListener> listeners = new LinkedHashMap<>();
    /** The link being opened or open, null while there is none. */
    private Link link;

    LiveECGRemote(String btAddr) {
        this.btAddr = btAddr;
        this.recorder = new SimulatedRecorder(btAddr);
    }

    /**
     * @return the recorder's address, 12 hex digits in upper case
     */
    public String getBtAddr() {
        return btAddr;
    }

    /**
     * Adds a listener to the link, replacing the one the owner added before.
     *
     * @param owner who adds it; pass the same object to remove it
     * @param listener the listener
     */
    public synchronized void addListener(Object owner, IntelliRemoteListener listener) {
        listeners.put(owner, listener);
    }

    /**
     * Removes the listener the owner added. May be called from inside a listener.
     *
     * @param owner who added it
     */
    public synchronized void removeListener(Object owner) {
        listeners.remove(owner);
    }

    /**
     * Opens the link on a thread of its own and returns at once. After about 300 ms the listeners
     * hear onStartConnecting, then onConnected; if the recorder is not in range, or a link is
     * already open, they hear onError instead.
     *
     * @param owner who opens the link; only it can close it with {@link #disconnect(Object)}
     */
    public void startConnect(Object owner) {
        final Link attempt;
        synchronized (this) {
            attempt = (null == link) ? new Link(owner) : null;
            if (null != attempt) {
                link = attempt;
            }
        }
        startThread("connect", new Runnable() {
            @Override
            public void run() {
                if (null == attempt) {
                    tell(Event.ERROR, new IntelliException("a link to " + btAddr + " is already open"));
                } else {
                    connect(attempt);
                }
            }
        });
    }

    /**
     * Closes the link; the listeners hear onStartDisconnecting, then onDisconnected, before this
     * returns. Does nothing when no link is open.
     *
     * @param owner who opened the link
     * @throws IOException an {@link IntelliException} if someone else opened the link; it stays open
     */
    public void disconnect(Object owner) throws IOException {
        synchronized (this) {
            if (null == link) {
                logger.debug("No link to {} to close", btAddr);
                return;
            }
            if (link.owner != owner) {
                throw new IntelliException("link not opened by this owner");
            }
            close(link);
        }
        try {
            tellClosed().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns one of the recorder's data points; the same object every time.
     *
     * @param name "Version", "File", "Time", "Battery", "Temperature", "Status", "SampleRate",
     *     "ADSChannelParams", "ChannelScale", "Filter", "LeadStatus", "Selection", "ECGData",
     *     "AccelData" or "BPMData"
     * @return the data point, or null for any other name
     */
    public Observable getDP(String name) {
        return recorder.getDataPoint(name);
    }

    /**
     * Readies the recorder for use.
     *
     * @throws IntelliException if no link is open
     */
    public void sendStartInitializationCommand() throws IntelliException {
        recorder.startInitialization();
    }

    /**
     * Starts recording; the recording goes on when the link closes.
     *
     * @throws IntelliException if no link is open
     */
    public void sendStartRecordingCommand() throws IntelliException {
        recorder.startRecording();
    }

    /**
     * Stops recording.
     *
     * @throws IntelliException if no link is open
     */
    public void sendStopRecordingCommand() throws IntelliException {
        recorder.stopRecording();
    }

    /**
     * Deletes all recordings and the patient.
     *
     * @throws IntelliException if no link is open
     */
    public void sendDeleteAllRecordingsCommand() throws IntelliException {
        recorder.deleteAllRecordings();
    }

    /**
     * Sets each channel's gain to suit its signal; takes about 1.5 s.
     *
     * @return true when every channel fits its range
     * @throws IntelliException if no link is open
     */
    public boolean sendAutogainCommand() throws IntelliException {
        return recorder.autogain();
    }

    /** The patient file the recorder advertises to a scan. */
    byte[] patientFile() {
        return recorder.patientFile();
    }

    /** Closes the link whoever opened it, telling the listeners. */
    void shutdown() throws InterruptedException {
        synchronized (this) {
            if (null == link) {
                return;
            }
            close(link);
        }
        tellClosed().join();
    }

    private void connect(Link attempt) {
        try {
            Thread.sleep(PAGE_MILLIS);
            if (!DevicesFile.read().inRange(btAddr)) {
                if (close(attempt)) {
                    logger.info("Recorder {} is not in range", btAddr);
                    tell(Event.ERROR, new IntelliException("recorder " + btAddr + " is not in range"));
                }
                return;
            }
            if (!isCurrent(attempt)) {
                return;
            }
            tell(Event.START_CONNECTING, null);
            Thread.sleep(LINK_SETUP_MILLIS);
            synchronized (this) {
                if (link != attempt) {
                    return;
                }
                recorder.setLinked(true);
            }
            logger.info("Link to {} open", btAddr);
            tell(Event.CONNECTED, null);
            monitor(attempt);
        } catch (InterruptedException e) {
            close(attempt);
        }
    }

    /** Drops the link, as a recorder switched off would, once its line leaves the devices file. */
    private void monitor(Link open) throws InterruptedException {
        while (isCurrent(open)) {
            Thread.sleep(MONITOR_MILLIS);
            if (!DevicesFile.read().inRange(btAddr) && close(open)) {
                logger.info("Recorder {} went out of range, link lost", btAddr);
                tell(Event.START_DISCONNECTING, null);
                tell(Event.DISCONNECTED, null);
            }
        }
    }

    private synchronized boolean isCurrent(Link candidate) {
        return link == candidate;
    }

    /** Ends that link if it is still the current one; true if it was. */
    private synchronized boolean close(Link ending) {
        if (link != ending) {
            return false;
        }
        link = null;
        recorder.setLinked(false);
        logger.info("Link to {} closed", btAddr);
        return true;
    }

    private Thread tellClosed() {
        return startThread("disconnect", new Runnable() {
            @Override
            public void run() {
                tell(Event.START_DISCONNECTING, null);
                tell(Event.DISCONNECTED, null);
            }
        });
    }

    private void tell(Event event, Exception error) {
        final List<IntelliRemoteListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners.values());
        }
        for (IntelliRemoteListener listener : copy) {
            try {
                switch (event) {
                    case START_CONNECTING:
                        listener.onStartConnecting();
                        break;
                    case CONNECTED:
                        listener.onConnected();
                        break;
                    case START_DISCONNECTING:
                        listener.onStartDisconnecting();
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected();
                        break;
                    default:
                        listener.onError(error);
                        break;
                }
            } catch (RuntimeException e) {
                logger.error("A listener of {} failed on {}", btAddr, event, e);
            }
        }
    }

    private Thread startThread(String what, Runnable runnable) {
        final Thread thread = new Thread(runnable, "stand-in " + what + " " + btAddr);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
