/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the recorders in range and hands out their remotes. The radio and the recorders in range
 * come from the devices file (stubs/devices.properties, or the file the system property
 * stub.devices names), read again at every scan.
 */
public class LiveECGScanner {
    private static final Logger logger = LoggerFactory.getLogger(LiveECGScanner.class);

    private static final long SCAN_MILLIS = 3000;

    /** One remote per address for the life of the process, whichever scanner asks. */
    private static final Map<String, LiveECGRemote> remotes = new HashMap<>();

    /** Addresses this scanner reported found and not lost since. */
    private final Set<String> reported = new HashSet<>();
    /** The thread of the latest scan, null before the first one and after shutdown. */
    private Thread scan;

    /**
     * Creates a scanner; it scans only when asked to.
     */
    public LiveECGScanner() {
    }

    /**
     * Starts a scan of about 3 s on a thread of its own, ending a scan still running. The scan
     * reports each recorder in range, with its patient file, then each recorder reported before
     * that is no longer in range.
     *
     * @param listener hears what the scan finds
     * @return false if the radio is off, so no scan started
     */
    public boolean startScan(final LiveECGScannerListener listener) {
        final DevicesFile devices = DevicesFile.read();
        if (!devices.isBluetoothOn()) {
            logger.info("Bluetooth is off, no scan");
            return false;
        }
        synchronized (this) {
            if (null != scan) {
                scan.interrupt();
            }
            scan = new Thread(new Runnable() {
                @Override
                public void run() {
                    scan(listener, devices.recorders());
                }
            }, "stand-in scan");
            scan.setDaemon(true);
            scan.start();
        }
        return true;
    }

    /**
     * Waits until the current scan has ended; returns at once when none runs.
     *
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public void join() throws InterruptedException {
        final Thread current;
        synchronized (this) {
            current = scan;
        }
        if (null != current) {
            current.join();
        }
    }

    /**
     * Stops the scan and closes the link to every recorder, which also ends its live stream. The
     * links' listeners hear onStartDisconnecting, then onDisconnected, before this returns.
     *
     * @throws InterruptedException if interrupted while waiting for the scan or the listeners
     * @throws IOException if a link fails to close
     */
    public void shutdown() throws InterruptedException, IOException {
        final Thread current;
        synchronized (this) {
            current = scan;
            scan = null;
        }
        if (null != current) {
            current.interrupt();
            current.join();
        }
        final List<LiveECGRemote> all;
        synchronized (remotes) {
            all = new ArrayList<>(remotes.values());
        }
        for (LiveECGRemote remote : all) {
            remote.shutdown();
        }
        logger.info("Scanner shut down");
    }

    /**
     * Returns the remote of a recorder, whether in range or not.
     *
     * @param btAddr its address, 12 hex digits in either case
     * @return the same remote for the same address for the life of the process
     */
    public LiveECGRemote getRemote(String btAddr) {
        final String address = btAddr.toUpperCase(Locale.ROOT);
        synchronized (remotes) {
            LiveECGRemote remote = remotes.get(address);
            if (null == remote) {
                remote = new LiveECGRemote(address);
                remotes.put(address, remote);
            }
            return remote;
        }
    }

    private void scan(LiveECGScannerListener listener, Map<String, String> inRange) {
        final long pause = SCAN_MILLIS / (inRange.size() + 1);
        logger.debug("Scan started, {} recorder(s) in range", inRange.size());
        try {
            for (Map.Entry<String, String> recorder : inRange.entrySet()) {
                Thread.sleep(pause);
                final String address = recorder.getKey();
                final boolean isNew;
                synchronized (reported) {
                    isNew = reported.add(address);
                }
                if (isNew) {
                    listener.onDeviceFound(address, recorder.getValue());
                } else {
                    listener.onDeviceUpdate(address, recorder.getValue());
                }
                listener.onPatientReady(address, getRemote(address).patientFile());
            }
            Thread.sleep(pause);
            final List<String> lost = new ArrayList<>();
            synchronized (reported) {
                for (String address : reported) {
                    if (!inRange.containsKey(address)) {
                        lost.add(address);
                    }
                }
                reported.removeAll(lost);
            }
            for (String address : lost) {
                listener.onDeviceLost(address);
            }
            logger.debug("Scan finished");
        } catch (InterruptedException e) {
            logger.debug("Scan stopped");
        } catch (RuntimeException e) {
            logger.error("Scan listener failed, scan ended", e);
        }
    }
}
