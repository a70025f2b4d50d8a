/*
 * Stores the chosen language code as the single "language" key of a properties file and reads it
 * back. getLanguage first writes "en" when no file exists, so the first read on a clean start
 * writes before it reads. Each call opens the file anew, so nothing is cached between calls and
 * the shared instance holds no state.
 */
package de.eltetia.livetec.ecg.desktop.language;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides read/write access to the language.properties file.
 */
public class LanguageFile {
  private static final Logger logger = LoggerFactory.getLogger(LanguageFile.class);
  private static LanguageFile instance;
  /**
   * A relative path, so it resolves against the process working directory.
   */
  private static final String PATH = "language.properties";

  public static LanguageFile getInstance() {
    if (null == instance) {
      instance = new LanguageFile();
    }

    return instance;
  }

  public void setLanguage(String language) {
    Properties properties = new Properties();
    properties.setProperty("language", language);

    File file = new File(PATH);
    try (OutputStream outputStream = new FileOutputStream(file)) {
      // FileOutputStream truncates the existing file, so each write leaves "language" as the only
      // key; write errors are only logged and the caller is not told.
      properties.store(outputStream, "Language file");
    } catch (IOException e) {
      logger.error("Error writing " + PATH);
    }
  }

  public String getLanguage() {
    File languageFile = new File(PATH);
    if (!languageFile.isFile()) {
      // if nothing is set, English is default
      setLanguage("en");
    }

    Properties properties = new Properties();
    String language = "";
    try (FileInputStream fileInputStream = new FileInputStream(PATH)) {
      properties.load(fileInputStream);
      // Stays "" if loading fails, and becomes null if the file exists but has no "language" key.
      language = properties.getProperty("language");
    } catch (IOException e) {
      logger.error("Error reading " + PATH + ", ", e);
    }

    return language;
  }
}
