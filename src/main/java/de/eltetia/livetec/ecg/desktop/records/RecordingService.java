/*
 * Static helpers that turn values from a .info file into display and sortable strings.
 * parseDotInfo runs an ANTLR lexer and parser over the stream and puts each statement's property
 * and unquoted value into a map. The other methods reformat those values: dates between several
 * patterns, seconds into hours, minutes and seconds, and numeric status codes into words. On null,
 * empty or unparseable input each converter returns a fixed fallback instead of throwing.
 */
package de.eltetia.livetec.ecg.desktop.records;

import de.eltetia.livetec.ecg.mortara.parser.DotInfoLexer;
import de.eltetia.livetec.ecg.mortara.parser.DotInfoParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingService {
  private static final Logger logger = LoggerFactory.getLogger(RecordingService.class);

  /**
   * All these patterns are lenient by default, so out-of-range fields roll over: "31/02/2000"
   * parses as 2 March 2000.
   */
  public static final SimpleDateFormat DOT_INFO_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy"); //$NON-NLS-1$
  private static final SimpleDateFormat DOT_INFO_DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy/HH/mm/ss"); //$NON-NLS-1$
  private static final SimpleDateFormat ENGLISH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
  private static final SimpleDateFormat SORTABLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
  public static final SimpleDateFormat HUMANIZED_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy"); //$NON-NLS-1$
  public static final SimpleDateFormat HUMANIZED_DATE_FORMAT_PLUS_TIME = new SimpleDateFormat("dd.MM.yyyy HH:mm"); //$NON-NLS-1$
  public static final SimpleDateFormat START_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy/HH/mm/ss"); //$NON-NLS-1$

  public static Map<String, String> parseDotInfo(InputStream inputStream) throws IOException {
    Map<String, String> result = new HashMap<String, String>();
    // Reads the whole stream into memory here; the stream is left open, so the caller closes it.
    ANTLRInputStream input = new ANTLRInputStream(inputStream);
    DotInfoLexer infoLexer = new DotInfoLexer(input);
    CommonTokenStream tokens = new CommonTokenStream(infoLexer);
    DotInfoParser infoParser = new DotInfoParser(tokens);

    // Statements are taken in file order, so a property that appears twice keeps its last value.
    for (DotInfoParser.StatementContext context : infoParser.start().statement()) {
      DotInfoParser.ValueContext valueContext = context.value();
      DotInfoParser.PropertyContext propertyContext = context.property();
      String property = propertyContext.getText();
      String value = valueContext.getText();

      // strip of leading and trailing "
      result.put(property, value.substring(1, value.length() - 1));
    }

    return result;
  }

  public static String getStartOfRecording(String startOfRecording) {
    SimpleDateFormat outputSdf = new SimpleDateFormat("yyyy-MM-dd/ HH:mm");

    if (null == startOfRecording || startOfRecording.equals("")
        || startOfRecording.isEmpty()) {
      return "2000-01-01/ 00:00";
    } else {
      try {
        // Example: "01/02/2000/13/45/30" becomes "2000-02-01/ 13:45"; the seconds are dropped.
        Date date = DOT_INFO_DATE_TIME_FORMAT.parse(startOfRecording);
        return outputSdf.format(date);
      } catch (ParseException e) {
        logger.error("Error getting start of recording from " + startOfRecording, e);
        return "2000-01-01/ 00:00";
      }
    }
  }

  /**
   * Turns getStartOfRecording's output back into the slash form; seconds come back as 00, so
   * "2000-02-01/ 13:45" gives "01/02/2000/13/45/00".
   */
  public static String getStartOfRecordingSlashSeparated(String startOfRecording) {
    SimpleDateFormat outputSdf = new SimpleDateFormat("dd/MM/yyyy/HH/mm/ss");

    if (null == startOfRecording || startOfRecording.equals("")
        || startOfRecording.isEmpty()) {
      return "01/01/2000/00/00/00";
    } else {
      try {
        Date date = new SimpleDateFormat("yyyy-MM-dd/ HH:mm").parse(startOfRecording);
        return outputSdf.format(date);
      } catch (ParseException e) {
        logger.error("Error getting start of recording from " + startOfRecording, e);
        return "01/01/2000/00/00/00";
      }
    }
  }

  public static String getStartOfRecordingFromPatientInfo(String startOfRecording) {
    SimpleDateFormat outputSdf = new SimpleDateFormat("yyyy-MM-dd/ HH:mm");

    if (null == startOfRecording || startOfRecording.equals("")
        || startOfRecording.isEmpty()) {
      return "2000-01-01/ 00:00";
    } else {
      try {
        // Example: "01.02.2000/13:45" becomes "2000-02-01/ 13:45".
        Date date = new SimpleDateFormat("dd.MM.yyyy/HH:mm").parse(startOfRecording);
        return outputSdf.format(date);
      } catch (ParseException e) {
        logger.error("Error getting start of recording from " + startOfRecording, e);
        return "2000-01-01/ 00:00";
      }
    }
  }

  public static String getLengthOfRecording(String lengthInSeconds) {
    String length = "00:00:00";

    if (null != lengthInSeconds && !lengthInSeconds.equals("")
        && !lengthInSeconds.isEmpty()) {
      Integer seconds = tryParse(lengthInSeconds);

      if (null != seconds) {
        // Example: "3725" gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so
        // "01:02:05". Hours over 99 just widen the field: "360000" gives "100:00:00".
        long hour = TimeUnit.SECONDS.toHours(seconds);
        long minute = TimeUnit.SECONDS.toMinutes(seconds)
            - TimeUnit.SECONDS.toHours(seconds) * 60;
        long second = TimeUnit.SECONDS.toSeconds(seconds)
            - TimeUnit.SECONDS.toMinutes(seconds) * 60;
        length = String.format("%02d:%02d:%02d", hour, minute, second);
      }
    }

    return length;
  }

  private static Integer tryParse(String text) {
    try {
      // Leading or trailing spaces also fail, because Integer parsing does not trim, so " 5" logs
      // an error and yields null.
      return new Integer(text);
    } catch (NumberFormatException e) {
      logger.error("Error parsing string " + text + " to int", e);
      return null;
    }
  }

  public static String getStatus(String recordingStatus) {
    String status = "";

    if (null != recordingStatus && !recordingStatus.equals("") && !recordingStatus.isEmpty()) {
      Integer statusId = tryParse(recordingStatus);

      if (null != statusId) {
        // Codes 6 to 8 and any other number leave the empty string, the same result as null or
        // non-numeric input.
        switch (statusId) {
          case 0:
            status = "Prepared";
            break;
          case 1:
            status = "Recording";
            break;
          case 2:
            status = "Recorded";
            break;
          case 3:
            status = "Read/uploaded";
            break;
          case 4:
            status = "deleted";
            break;
          case 5:
            status = "analyzed";
            break;
          case 9:
            status = "unknown";
            break;
          default:
            break;
        }
      }
    }

    return status;
  }

  /**
   * Takes the date from the .info file and converts it to yyyy-MM-dd.
   *
   * @param dotInfoDateString date from the .info file in dd/MM/yyyy format.
   * @return yyyy-MM-dd as String.
   */
  public static String getSortableDateOfBirth(String dotInfoDateString) {
    if (null == dotInfoDateString || dotInfoDateString.equals("")
        || dotInfoDateString.isEmpty()) {
      return "2000-01-01";
    } else {
      try {
        // parse ignores trailing text, so a full "dd/MM/yyyy/HH/mm/ss" value yields just the date:
        // "01/02/2000/13/45/30" gives "2000-02-01".
        Date date = DOT_INFO_DATE_FORMAT.parse(dotInfoDateString);
        return SORTABLE_DATE_FORMAT.format(date);
      } catch (ParseException e) {
        logger.error("Error parsing date, string={}", e);
        return "2000-01-01";
      }
    }
  }

  public static String getHumanizedDateOfBirthISO(String sortableDateString) {
    if (null == sortableDateString || sortableDateString.equals("")
        || sortableDateString.isEmpty()) {
      return "2000-01-01";
    } else {
      try {
        // Parsing and formatting use the same pattern, so this only normalizes through leniency:
        // "2000-13-01" comes out as "2001-01-01".
        Date date = SORTABLE_DATE_FORMAT.parse(sortableDateString);
        return ENGLISH_DATE_FORMAT.format(date);
      } catch (ParseException e) {
        logger.error("Error parsing date, string={}", e);
        return "2000-01-01";
      }
    }
  }

  /**
   * Takes a String in dd.MM.yyyy format and converts it to yyyy-MM-dd.
   *
   * @param sortableDateString String in dd.MM.yyyy format
   * @return String in yyyy-MM-dd format
   */
  public static String getEnglishDate(String sortableDateString) {
    if (null == sortableDateString || sortableDateString.equals("")
        || sortableDateString.isEmpty()) {
      return "2000-01-01";
    } else {
      try {
        // Example: "01.02.2000" becomes "2000-02-01".
        Date date = HUMANIZED_DATE_FORMAT.parse(sortableDateString);
        return ENGLISH_DATE_FORMAT.format(date);
      } catch (ParseException e) {
        logger.error("Error parsing date, string={}", e);
        return "2000-01-01";
      }
    }
  }


}
