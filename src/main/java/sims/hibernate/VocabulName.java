/*
 * Holds, in static state, the system constants read from an XML file. These are each level's
 * prefix and its counts of string, integer, float and date fields, plus the table names of
 * vocabularies, identificies and dependencies by sequence number. processConstants must run before
 * the getters give real values; until then prefixes are null, counts are 0 and each table count is
 * 0. getNameType splits a field key such as vt3 into kind and number, and the class-name getters
 * turn a number into a class name in this package.
 */
package sims.hibernate;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import renranix.com.Util;

/**
 * Names, field counts and tables read from the system constants (systemConst.xml)
 */
public final class VocabulName {
  private static final String PACKAGE = "sims.hibernate.";
  /**
   * The index in this array is the level number used by the count getters: 0 top, 1 middle, 2
   * bottom.
   */
  private static final String[] LEVELS = {"Top", "Middle", "Bottom"};
  /**
   * This order gives the second index of counts: 0 string, 1 integer, 2 float, 3 date.
   */
  private static final String[] COUNTS = {"string_numb", "integer_numb", "float_numb", "date_numb"};

  private static String[] prefixes = new String[3];
  // counts of the string, integer, float and date fields of each level
  private static int[][] counts = new int[3][4];
  // table names indexed by seq_numb
  private static String[] vocabularies = new String[1];
  private static String[] identificies = new String[1];
  private static String[] dependencies = new String[1];

  // Reads the main names, vocabularies, identificies and dependencies of the file
  public static void processConstants(File systemConst) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(systemConst).getDocumentElement();
      Element mainNames = (Element) root.getElementsByTagName("MainNames").item(0);
      for (int level = 0; level < 3; level++) {
        Element main = (Element) mainNames.getElementsByTagName(LEVELS[level]).item(0);
        prefixes[level] = main.getAttribute("prefix");
        for (int i = 0; i < 4; i++) {
          // A missing or non-numeric attribute gives -1.
          counts[level][i] = MyUtil.getIntegerValue(main.getAttribute(COUNTS[i]));
        }
      }
      vocabularies = getTables(root, "Vocabulary");
      identificies = getTables(root, "Identificy");
      dependencies = getTables(root, "Dependency");
    }
    catch (Exception ex) {
      // A failure is only logged, so values read before it stay and the rest keep their previous
      // values.
      Util.writeLog("System constants", ex.getMessage(), String.valueOf(systemConst));
    }
  }

  // Returns the tables of the elements with the given tag, indexed by their seq_numb
  private static String[] getTables(Element root, String tag) {
    NodeList nodes = root.getElementsByTagName(tag);
    int max = 0;
    for (int i = 0; i < nodes.getLength(); i++) {
      max = Math.max(max, MyUtil.getIntegerValue(((Element) nodes.item(i)).getAttribute("seq_numb")));
    }
    // Slot 0 is never filled, so numbers start at 1. For example, tables A and C with seq_numb 1
    // and 3 give [null, A, null, C] and a count of 3.
    String[] tables = new String[max + 1];
    for (int i = 0; i < nodes.getLength(); i++) {
      Element element = (Element) nodes.item(i);
      int n = MyUtil.getIntegerValue(element.getAttribute("seq_numb"));
      // Elements with a missing, non-numeric or zero seq_numb are skipped, and a repeated number
      // keeps the last table.
      if (n > 0) {
        tables[n] = element.getAttribute("table");
      }
    }
    return tables;
  }

  public static String getTopPrefix() {
    return prefixes[0];
  }

  public static String getMiddlePrefix() {
    return prefixes[1];
  }

  public static String getBottomPrefix() {
    return prefixes[2];
  }

  public static int getStringCount(int level) {
    return counts[level][0];
  }

  public static int getIntegerCount(int level) {
    return counts[level][1];
  }

  public static int getFloatCount(int level) {
    return counts[level][2];
  }

  public static int getDateCount(int level) {
    return counts[level][3];
  }

  public static int getVocabularyCount() {
    // Slot 0 is unused, so the count is the highest seq_numb read.
    return vocabularies.length - 1;
  }

  public static int getIdentificyCount() {
    return identificies.length - 1;
  }

  public static int getDependencyCount() {
    return dependencies.length - 1;
  }

  public static String getFieldNameST(int i) {
    return "st" + i;
  }

  public static String getFieldNameIT(int i) {
    return "it" + i;
  }

  public static String getFieldNameFT(int i) {
    return "ft" + i;
  }

  public static String getFieldNameDT(int i) {
    return "dt" + i;
  }

  public static String getFieldNameVT(int i) {
    return "vt" + i;
  }

  public static String getFieldNameIVT(int i) {
    return "ivt" + i;
  }

  // Returns the type of a field key: 1 string, 2 integer, 3 float, 4 vocabulary, 6 date, 11 identificy, 0 unknown
  public static int getNameType(String key) {
    if (key == null) {
      return 0;
    }
    int i = 0;
    // The key splits at its first non-letter. For example, ivt2 gives kind ivt and number 2, so
    // type 11.
    while (i < key.length() && Character.isLetter(key.charAt(i))) {
      i++;
    }
    // A number below 1, or no number at all, gives 0; examples are st0, st and st1x.
    if (MyUtil.getIntegerValue(key.substring(i)) < 1) {
      return 0;
    }
    String kind = key.substring(0, i);
    if (kind.equals("st")) return 1;
    if (kind.equals("it")) return 2;
    if (kind.equals("ft")) return 3;
    if (kind.equals("vt")) return 4;
    if (kind.equals("dt")) return 6;
    if (kind.equals("ivt")) return 11;
    return 0;
  }

  public static String getClassNameVT(int i) {
    // i should lie between 1 and getVocabularyCount(); an index outside the array throws.
    return PACKAGE + vocabularies[i];
  }

  public static String getIdentificyClassName(int i) {
    return PACKAGE + identificies[i];
  }

  public static String getDependencyClassName(int i) {
    return PACKAGE + dependencies[i];
  }

  public static Class getIdentificyClass(int i) throws ClassNotFoundException {
    return Class.forName(getIdentificyClassName(i));
  }

  public static Class getDependencyClass(int i) throws ClassNotFoundException {
    return Class.forName(getDependencyClassName(i));
  }
}
