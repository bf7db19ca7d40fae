package renranix.com;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Logs and conversions used all over the application
 */
public final class Util {
  /**
   * Stays null until initializeLog is called, and while it is null every log line goes to
   * System.err.
   */
  private static File logDirectory = null;

  // Remembers the folder of the logs
  public static void initializeLog(File dir) {
    logDirectory = dir;
  }

  public static void writeLog(String where, String what, String detail) {
    writeLine("sims.log", where + "\t" + what + "\t" + detail);
  }

  public static void writeAccessLog(String where, String what, String detail) {
    writeLine("access.log", where + "\t" + what + "\t" + detail);
  }

  public static void writeEndOfApplication() {
    writeLine("sims.log", "End of application");
  }

  // Appends a dated line to the log file, to System.err before the log is initialized
  private static synchronized void writeLine(String fileName, String text) {
    // Each line starts with the local time to the second and a tab, then the tab-separated fields.
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + text;
    if (logDirectory == null) {
      System.err.println(line);
      return;
    }
    FileWriter writer = null;
    try {
      // The file is opened in append mode for each line, so earlier lines are kept and no handle
      // stays open between calls.
      writer = new FileWriter(new File(logDirectory, fileName), true);
      writer.write(line + System.lineSeparator());
      writer.close();
    }
    catch (IOException ex) {
      // A failed write still prints the line to System.err, so the message is not lost.
      System.err.println(line);
    }
    finally {
      // the file is closed when the write fails
      try {
        if (writer != null) writer.close();
      }
      catch (IOException ex) {
      }
    }
  }

  // Returns the number, 0 for null or not a number
  public static int getInt(String str) {
    try {
      // Surrounding spaces are accepted, so " 42 " gives 42. A value outside the int range, such
      // as "3000000000", also gives 0.
      return Integer.parseInt(str.trim());
    }
    catch (Exception ex) {
      return 0;
    }
  }

  // Returns the number, 0 for null or not a number
  public static Long getLong(String str) {
    try {
      return Long.valueOf(str.trim());
    }
    catch (Exception ex) {
      return Long.valueOf(0);
    }
  }

  public static int getYear(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.get(Calendar.YEAR);
  }

  // True for an empty or blank value and for an integer
  public static boolean checkIntegerValue(String value) {
    try {
      // A null value throws here, so it gives false rather than true.
      if (!value.trim().equals("")) {
        Integer.parseInt(value.trim());
      }
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

  // True for an empty or blank value and for a number
  public static boolean checkFloatValue(String value) {
    try {
      if (!value.trim().equals("")) {
        // Double.parseDouble also accepts "NaN", "Infinity" and "1e3", so these count as numbers.
        Double.parseDouble(value.trim());
      }
      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }
}
