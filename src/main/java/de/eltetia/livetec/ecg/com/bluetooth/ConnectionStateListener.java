/*
 * Receives the four link phases that ConnectionManager forwards from its device callback.
 */
package de.eltetia.livetec.ecg.com.bluetooth;

public interface ConnectionStateListener {
    public void onConnected();

    public void onDisconnected();

    public void onConnecting();

    public void onStopping();
}
