/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect.scanner;

/**
 * Hears what a scan finds. Calls arrive on the stand-in's scan thread.
 */
public interface LiveECGScannerListener {

    /**
     * A recorder this scanner has not reported before (or reported lost since) is in range.
     *
     * @param addr its address, 12 hex digits
     * @param name its name
     */
    void onDeviceFound(String addr, String name);

    /**
     * A recorder reported before is still in range.
     *
     * @param addr its address
     * @param name its name
     */
    void onDeviceUpdate(String addr, String name);

    /**
     * A recorder reported before is no longer in range.
     *
     * @param addr its address
     */
    void onDeviceLost(String addr);

    /**
     * A recorder in range advertised its patient file.
     *
     * @param addr its address
     * @param patientFile the file text, `key = "value"` lines
     */
    void onPatientReady(String addr, byte[] patientFile);

    /**
     * Something went wrong with a recorder during a scan.
     *
     * @param addr its address
     * @param e what went wrong
     */
    void onError(String addr, Exception e);
}
