/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect.scanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the radio sees, read from the devices file: {@code stubs/devices.properties} in the working
 * folder, or the file the system property {@code stub.devices} names. A line
 * {@code bluetooth=off} switches the radio off; every line {@code ADDRESS=Name}, the address 12 hex
 * digits, is a recorder in range. Lines starting with # are comments.
 */
final class DevicesFile {
    private static final Logger logger = LoggerFactory.getLogger(DevicesFile.class);

    private static final String PATH_PROPERTY = "stub.devices";
    private static final String DEFAULT_PATH = "stubs/devices.properties";
    private static final Pattern ADDRESS = Pattern.compile("[0-9A-Fa-f]{12}");

    private final boolean bluetoothOn;
    private final Map<String, String> recorders;

    private DevicesFile(boolean bluetoothOn, Map<String, String> recorders) {
        this.bluetoothOn = bluetoothOn;
        this.recorders = Collections.unmodifiableMap(recorders);
    }

    /**
     * Reads the file as it is now. A file that cannot be read means the radio is on and no
     * recorder is in range.
     */
    static DevicesFile read() {
        final Path path = Paths.get(System.getProperty(PATH_PROPERTY, DEFAULT_PATH));
        final Map<String, String> recorders = new LinkedHashMap<>();
        final List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Cannot read devices file {}, so no recorder is in range: {}",
                path.toAbsolutePath(), e.toString());
            return new DevicesFile(true, recorders);
        }
        boolean bluetoothOn = true;
        for (String raw : lines) {
            final String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final int equals = line.indexOf('=');
            if (equals < 0) {
                logger.warn("Ignoring line without '=' in {}: {}", path, line);
                continue;
            }
            final String key = line.substring(0, equals).trim();
            final String value = line.substring(equals + 1).trim();
            if (key.equalsIgnoreCase("bluetooth")) {
                bluetoothOn = !value.equalsIgnoreCase("off");
            } else if (ADDRESS.matcher(key).matches()) {
                recorders.put(key.toUpperCase(Locale.ROOT), value);
            } else {
                logger.warn("Ignoring line with an address that is not 12 hex digits in {}: {}", path, line);
            }
        }
        return new DevicesFile(bluetoothOn, recorders);
    }

    boolean isBluetoothOn() {
        return bluetoothOn;
    }

    /** Recorders in range, address to name, in file order; none while the radio is off. */
    Map<String, String> recorders() {
        return bluetoothOn ? recorders : Collections.<String, String>emptyMap();
    }

    boolean inRange(String btAddr) {
        return recorders().containsKey(btAddr);
    }
}
