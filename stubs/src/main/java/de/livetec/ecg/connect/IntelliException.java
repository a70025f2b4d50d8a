/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.io.IOException;

/**
 * Thrown when a call to the recorder fails, for example because no link to it is open or it
 * refuses a value. It is a radio I/O failure, hence an {@link IOException}.
 */
public class IntelliException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what failed
     */
    public IntelliException(String message) {
        super(message);
    }
}
