package sims.hibernate;

/**
 * Helpers of the persistent classes
 */
public final class MyUtil {

  // Returns the number, -1 for null or not a number
  public static int getIntegerValue(String str) {
    try {
      return Integer.parseInt(str.trim());
    }
    catch (Exception ex) {
      return -1;
    }
  }
}
