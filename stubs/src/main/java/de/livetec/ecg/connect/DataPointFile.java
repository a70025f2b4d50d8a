/*
 * Stand-in for the recorder maker's Bluetooth library: it simulates a recorder in memory. It is
 * written only from how this program calls the library.
 */
package de.livetec.ecg.connect;

import java.util.Observable;

/**
 * A file on the recorder, chosen by its id. The recorder keeps one: the patient file, id 16, the
 * text of `key = "value"` lines.
 */
public class DataPointFile extends Observable {
    private final SimulatedRecorder recorder;
    private int fileId;
    private byte[] fileContent = new byte[0];

    DataPointFile(SimulatedRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Chooses the file the next update or write works on.
     *
     * @param fileId file id
     */
    public void setFileID(int fileId) {
        this.fileId = fileId;
    }

    /**
     * Reads the chosen file from the recorder.
     *
     * @throws IntelliException if no link is open or the recorder has no such file
     */
    public void update() throws IntelliException {
        fileContent = recorder.readFile(fileId);
    }

    /**
     * @return the content last read, empty before the first update
     */
    public byte[] getFileContent() {
        return fileContent;
    }

    /**
     * Replaces the chosen file on the recorder.
     *
     * @param content the new content
     * @throws IntelliException if no link is open or the recorder has no such file
     */
    public void writeFile(byte[] content) throws IntelliException {
        recorder.writeFile(fileId, content);
    }
}
