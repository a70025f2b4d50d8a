/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

/**
 * Hears how the link to one recorder changes. Calls arrive on the stand-in's own threads.
 */
public interface IntelliRemoteListener {

    /**
     * The recorder answered and the link is being set up.
     */
    void onStartConnecting();

    /**
     * The link is open; the recorder accepts calls.
     */
    void onConnected();

    /**
     * The link is being closed, on request or because the recorder went out of range.
     */
    void onStartDisconnecting();

    /**
     * The link is closed; calls to the recorder fail until it is opened again.
     */
    void onDisconnected();

    /**
     * A link could not be opened.
     *
     * @param e why
     */
    void onError(Exception e);
}
