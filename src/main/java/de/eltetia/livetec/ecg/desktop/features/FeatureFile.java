package de.eltetia.livetec.ecg.desktop.features;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration (properties) file of special features of the program.
 *
 */
public class FeatureFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureFile.class);

    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static FeatureFile instance;
    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String PATH = "feature.properties";


    /**
     * Getter for the instance.
     * @return instance of FeatureFile
     */
    public static FeatureFile getInstance() {
        if (null == instance) {
            instance = new FeatureFile();
        }
        return instance;
    }


    /**
     * Set feature for the feature file.
     * @param feature feature to config (e. g. allow deleting recording files)
     * @param featureValue feature value to set (e. g. "1" for active, "0" for inactive)
     */
    public void setFeature(final String feature, final String featureValue) {
        // Set properties in feature.properties
        Properties properties = new Properties();
        File file = new File(PATH);
        // The other keys of an existing file are kept.
        if (file.isFile()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                properties.load(fileInputStream);
            } catch(IOException e) {
                LOGGER.error("Error reading " + PATH + ", ", e);
            }
        }
        properties.setProperty(feature, featureValue);
        try (OutputStream outputStream = new FileOutputStream(file)) {
            properties.store(outputStream, "Feature file");
        } catch(IOException e) {
            LOGGER.error("Error writing " + PATH, e);
        }
    }
    
    /**
     * Returns the value for a special feature.
     * @param feature feature to read from the feature file
     * @return feature value for the requested parameter
     */
    public String getFeature(final String feature) {
        // Set recording deleting allowed to false if not defined in feature.properties
        if (!new File(PATH).isFile()) {
            // Creates the file with deletion of recordings disabled ("0") when it does not exist
            // yet.
            setFeature("deleteRecordingsAllowed", "0");
        }
        Properties properties = new Properties();
        // Stays "" only if reading the file fails.
        String featureValue = "";
        try (FileInputStream fileInputStream = new FileInputStream(PATH)) {
            properties.load(fileInputStream);
            // Returns null when the key is absent from the file.
            featureValue = properties.getProperty(feature);
        } catch(IOException e) {
            LOGGER.error("Error reading " + PATH + ", ", e);
        }
        return featureValue;
    }
}
