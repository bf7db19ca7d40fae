/*
 * Loads and holds application-wide settings in static fields when the servlet context starts, and
 * hands out the shared Hibernate session factory. The context setup first creates the conf and log
 * folders and starts logging. It then validates systemConst.xml through checkConstants and passes
 * the file to VocabulName. Next it builds a Hibernate Configuration from fixed entity classes plus
 * the vocabulary, dependency and identificy classes that VocabulName reports, and builds the
 * factory. Last it resolves the data, protocol, work and FTP locations and other init parameters.
 * Validation problems are only logged and never stop startup; destroy closes the factory at
 * shutdown.
 */
package renranix.pri;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import renranix.com.Util;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sims.hibernate.Bottom;
import sims.hibernate.BottomMetaData;
import sims.hibernate.DataType;
import sims.hibernate.Fieldname;
import sims.hibernate.Middle;
import sims.hibernate.MiddleMetaData;
import sims.hibernate.MyUtil;
import sims.hibernate.PendingTask;
import sims.hibernate.ProjectPartner;
import sims.hibernate.ProtocolType;
import sims.hibernate.Relation;
import sims.hibernate.RelationType;
import sims.hibernate.STechnology;
import sims.hibernate.STechnologyAccess;
import sims.hibernate.Top;
import sims.hibernate.TopMetaData;
import sims.hibernate.User;
import sims.hibernate.UserGroup;
import sims.hibernate.UserGroupMembership;
import sims.hibernate.UserGroupRights;
import sims.hibernate.UserRights;
import sims.hibernate.VersionNumber;
import sims.hibernate.VocabulName;

/**
 * Application configuration
 */
public class WebappConfig {

  private static File protocolDirectory = null;
  private static File dataDirectory = null;
  private static File workDirectory = null;
  private static boolean isFtp = false;
  private static File ftpDirectory = null;
  private static String ftpServerHint = null;
  private static String ftpDirectoryHint = null;
  private static String logoutProc = null;
  private static String secondUser = null;
  /**
   * Built during context setup; it stays null if that build fails, and getSamplesSessionFactory
   * then builds it on first use.
   */
  private static SessionFactory sampleFactory = null;
  /**
   * Default used when the viewlimit init parameter is absent.
   */
  private static int viewLimit = 1000;
  /**
   * Kept after setup so the factory can be rebuilt lazily from the same mappings and connection
   * properties.
   */
  private static Configuration sampleCfg = null;

  private static File systemConstants = null;

  /**
   * Nulls the factory after closing it, so a later getSamplesSessionFactory call would build a new
   * one from sampleCfg. If close throws, writeEndOfApplication is skipped and only the exception
   * message is logged.
   */
  public static void destroy() {
    try {
      if (sampleFactory != null) {
        sampleFactory.close();
        sampleFactory = null;
      }
      Util.writeEndOfApplication();
    }
    catch (Exception ex) {
      Util.writeLog("Close factory", ex.getMessage(), "");
    }
  }

  public static void contextInitialized(ServletContextEvent sctx) {
    contextInitialized(sctx.getServletContext());
  }

  /** called from WebappConfig */
  public static void contextInitialized(ServletContext sct) {
    File confDirectory = new File(sct.getRealPath("/conf"));
    // mkdir creates only the last path level and its result is ignored, so an existing folder is
    // fine.
    confDirectory.mkdir();
    systemConstants = new File(confDirectory, "systemConst.xml");

    File logDirectory = new File(sct.getRealPath("/log"));
    logDirectory.mkdir();
    // Logging must be set up before checkConstants runs, because every validation problem is
    // reported through the log.
    Util.initializeLog(logDirectory);

    // The returned status is ignored, so an invalid or missing constants file is only logged and
    // startup continues.
    checkConstants(systemConstants);
    // Runs before the class-registration loops below, which read their counts and class names from
    // VocabulName.
    VocabulName.processConstants(getSystemConstants());

    sampleCfg = new Configuration();

    String url = sct.getInitParameter("sample.url");
    String username = sct.getInitParameter("sample.username");
    String password = sct.getInitParameter("sample.password");

    // Each connection property is set only when its init parameter exists; otherwise the value
    // from Hibernate's own configuration sources stays in effect.
    if (password != null) {
      sampleCfg.setProperty("hibernate.connection.password", password);
    }
    if (username != null) {
      sampleCfg.setProperty("hibernate.connection.username", username);
    }
    if (url != null) {
      sampleCfg.setProperty("hibernate.connection.url", url);
    }

    // Hibernate's addClass loads the mapping resource stored next to each class. The calls are
    // chained, so the first failure skips every class after it in the chain and is logged once
    // with no class name.
    try {
      sampleCfg.addClass(User.class).addClass(STechnologyAccess.class).addClass(STechnology.class).
              addClass(UserRights.class).addClass(UserGroup.class).addClass(UserGroupRights.class).
              addClass(UserGroupMembership.class).addClass(VersionNumber.class).
              addClass(ProjectPartner.class).addClass(DataType.class).addClass(ProtocolType.class).
              addClass(PendingTask.class).addClass(Top.class).addClass(Middle.class).
              addClass(Bottom.class).addClass(Relation.class).addClass(RelationType.class).
              addClass(TopMetaData.class).addClass(MiddleMetaData.class).addClass(BottomMetaData.class);
    }
    catch (Exception ex) {
      Util.writeLog("Start application - add class to factory:", ex.getMessage(), "");
    }

    // These loops are 1-based and inclusive. Each class is added in its own try block, so one bad
    // class is logged with its name and skipped without stopping the rest. Vocabulary classes are
    // looked up by name, while dependency and identificy classes come from VocabulName as Class
    // objects.
    for (int i = 1; i <= VocabulName.getVocabularyCount(); i++) {
      try {
        Class clazz = Class.forName(VocabulName.getClassNameVT(i));
        sampleCfg.addClass(clazz);
      }
      catch (Exception ex) {
        Util.writeLog("Start application - add class to factory:", ex.getMessage(), VocabulName.getClassNameVT(i));
      }
    }
    for (int i = 1; i <= VocabulName.getDependencyCount(); i++) {
      try {
        Class clazz = VocabulName.getDependencyClass(i);
        sampleCfg.addClass(clazz);
      }
      catch (Exception ex) {
        Util.writeLog("Start application - add class to factory:", ex.getMessage(), VocabulName.getDependencyClassName(i));
      }
    }
    for (int i = 1; i <= VocabulName.getIdentificyCount(); i++) {
      try {
        Class clazz = VocabulName.getIdentificyClass(i);
        sampleCfg.addClass(clazz);
      }
      catch (Exception ex) {
        Util.writeLog("Start application - add class to factory:", ex.getMessage(), VocabulName.getIdentificyClassName(i));
      }
    }

    try {
      // On failure the factory stays null and the error is only logged.
      sampleFactory = sampleCfg.buildSessionFactory();
    }
    catch (Exception ex) {
      Util.writeLog("Build factory error", ex.getMessage(), "");
    }

    // The init parameter takes priority. Because the field is static, the /data_files fallback
    // applies only while the field is still null.
    String tmpValue = sct.getInitParameter("data.directory");
    if (tmpValue != null) {
      dataDirectory = new File(tmpValue);
      dataDirectory.mkdir();
    }
    if (dataDirectory == null) {
      dataDirectory = new File(sct.getRealPath("/data_files"));
      dataDirectory.mkdir();
    }

    tmpValue = sct.getInitParameter("protocol.directory");
    if (tmpValue != null) {
      protocolDirectory = new File(tmpValue);
      protocolDirectory.mkdir();
    }
    if (protocolDirectory == null) {
      protocolDirectory = new File(sct.getRealPath("/protocol_files"));
      protocolDirectory.mkdir();
    }

    // The work folder is always inside the web application, with no init parameter to override it.
    workDirectory = new File(sct.getRealPath("/work"));
    workDirectory.mkdir();

    tmpValue = sct.getInitParameter("viewlimit");
    if (tmpValue != null) {
      // Util.getInt converts the parameter; its result replaces the default of 1000.
      viewLimit = Util.getInt(tmpValue);
    }

    tmpValue = sct.getInitParameter("ftp.directory");
    if (tmpValue != null) {
      // new File never yields null, so isFtp becomes true whenever ftp.directory is given. The
      // folder is neither created nor checked here.
      ftpDirectory = new File(tmpValue);
      isFtp = ftpDirectory != null;
    }
    // Both hints stay null when their init parameters are absent.
    ftpServerHint = sct.getInitParameter("ftp.server.popup");
    ftpDirectoryHint =  sct.getInitParameter("ftp.directory.popup");

    logoutProc = sct.getInitParameter("logoutproc");
    // May later be replaced through setSecondUser.
    secondUser = sct.getInitParameter("seconduser");
  }

  /**
   * The result is meant for display: the placeholder text appears only before context setup has
   * assigned the folder. The text does not show whether the folder exists on disk.
   */
  public static String getDataDirectoryPath() {
    if (dataDirectory == null) {
      return "not exists";
    }
    return dataDirectory.getAbsolutePath();
  }

  public static String getProtocolDirectoryPath() {
    if (protocolDirectory == null) {
      return "not exists";
    }
    return protocolDirectory.getAbsolutePath();
  }

  public static File getProtocolDirectory() {
    return protocolDirectory;
  }

  public static File getDataDirectory() {
    return dataDirectory;
  }

  public static File getWorkDirectory() {
    return workDirectory;
  }

  public static boolean isFtp() {
    return isFtp;
  }

  public static File getFtpDirectory() {
    return ftpDirectory;
  }

  /**
   * Returns the placeholder whenever no ftp.directory init parameter was given, because the field
   * is then never assigned.
   */
  public static String getFtpDirectoryPath() {
    if (ftpDirectory == null) {
      return "not exists";
    }
    return ftpDirectory.getAbsolutePath();
  }

  public static String getFtpServerHint() {
    return ftpServerHint;
  }

  public static String getFtpDirectoryHint() {
    return ftpDirectoryHint;
  }

  public static String getLogoutProc() {
    return logoutProc;
  }

  public static String getSecondUser() {
    return secondUser;
  }

  public static int getViewLimit() {
    return viewLimit;
  }

  /**
   * Synchronized so that concurrent first callers build only one factory. It requires that context
   * setup has already created sampleCfg; otherwise the call throws NullPointerException.
   */
  public static synchronized SessionFactory getSamplesSessionFactory() {
    if (sampleFactory == null) {
      sampleFactory = sampleCfg.buildSessionFactory();
    }
    return sampleFactory;
  }

  /**
   * The field is static, so the new value is seen by every caller for the rest of the
   * application's life.
   */
  public static void setSecondUser(String val) {
    secondUser = val;
  }

  public static File getSystemConstants() {
    return systemConstants;
  }

  /** Returns the number when it lies in 0..79, otherwise logs it and returns 0. */
  private static int getNumber(String str) throws Exception {
    // A null string gives 0 without logging. For example, "85" is logged and gives 0, while "12"
    // gives 12.
    int result = 0;

    if (str != null) {
      int n = MyUtil.getIntegerValue(str);
      if (n < 0 || n > 79) {
        Util.writeAccessLog("System constants:", "Invalid number", str);
      }
      else {
        result = n;
      }
    }

    return result;
  }

  /**
   * Each of Bottom, Middle and Top must occur exactly once anywhere below MainNames, since
   * getElementsByTagName searches all descendants. A wrong count sets the result to 1, but
   * checking continues so that every problem is logged.
   */
  private static int processMainNames(Element root) throws Exception {
    int result = 0;
    int count;
    NodeList nodes = root.getElementsByTagName("Bottom");
    count = nodes.getLength();
    if (count != 1) {
      result = 1;
      Util.writeAccessLog("System constants:", "Invalid Bottom name", "");
    }
    else {
      Element bottom = (Element) nodes.item(0);

      // The returned numbers are discarded, so out-of-range values are only logged and never
      // affect the result.
      getNumber(bottom.getAttribute("string_numb"));
      getNumber(bottom.getAttribute("integer_numb"));
      getNumber(bottom.getAttribute("float_numb"));
      getNumber(bottom.getAttribute("date_numb"));
    }

    nodes = root.getElementsByTagName("Middle");
    count = nodes.getLength();
    if (count != 1) {
      result = 1;
      Util.writeAccessLog("System constants:", "Invalid Middle name", "");
    }
    else {
      Element middle = (Element) nodes.item(0);

      getNumber(middle.getAttribute("string_numb"));
      getNumber(middle.getAttribute("integer_numb"));
      getNumber(middle.getAttribute("float_numb"));
      getNumber(middle.getAttribute("date_numb"));
    }

    nodes = root.getElementsByTagName("Top");
    count = nodes.getLength();
    if (count != 1) {
      result = 1;
      Util.writeAccessLog("System constants:", "Invalid Top name", "");
    }
    else {
      Element top = (Element) nodes.item(0);

      getNumber(top.getAttribute("string_numb"));
      getNumber(top.getAttribute("integer_numb"));
      getNumber(top.getAttribute("float_numb"));
      getNumber(top.getAttribute("date_numb"));
    }

    return result;
  }

  /**
   * Returns 0 when all entries are valid, 1 when no UploadName exists, and 2 when any column is
   * unknown to Fieldname.getRowNumber, which signals this with a negative row. For example, three
   * entries with one bad column give 2.
   */
  private static int processUploadNames(Element root) throws Exception {
    int result = 0;

    NodeList nodes = root.getElementsByTagName("UploadName");
    int myUplCount = nodes.getLength();
    if (myUplCount < 1) {
      result = 1;
      Util.writeAccessLog("System constants:", "Too few uploadname", "");
    }
    else {
      for (int i = 0; i < myUplCount; i++) {
        Element group = (Element) nodes.item(i);

        String columnname = group.getAttribute("column");
        int m = Fieldname.getRowNumber(columnname);
        if (m < 0) {
          Util.writeAccessLog("System constants:", "Invalid column name", columnname);
          result = 2;
        }
      }
    }

    return result;
  }

  /**
   * Each seq_numb must lie in 1..79; any value outside that range is logged and sets the result to
   * 1. processRoot ignores the result.
   */
  private static int processVocabularies(Element root) throws Exception {
    int result = 0;

    NodeList nodes = root.getElementsByTagName("Vocabulary");
    int myCount = nodes.getLength();
    if (myCount < 1) {
      result = 1;
      Util.writeAccessLog("System constants:", "Too few vocabularies", "");
    }
    else {
      for (int i = 0; i < myCount; i++) {
        Element group = (Element) nodes.item(i);
        String numb = group.getAttribute("seq_numb");
        int n = MyUtil.getIntegerValue(numb);
        if (n < 1 || n > 79) {
          result = 1;
          Util.writeAccessLog("System constants-Vocabulary:", "Invalid number", group.toString());
        }
      }
    }

    return result;
  }

  /**
   * Same scheme as the vocabularies, but seq_numb must lie in 1..9.
   */
  private static int processIdentificies(Element root) throws Exception {
    int result = 0;

    NodeList nodes = root.getElementsByTagName("Identificy");
    int myCount = nodes.getLength();
    if (myCount < 1) {
      result = 1;
      Util.writeAccessLog("System constants:", "Too few identificies", "");
    }
    else {
      for (int i = 0; i < myCount; i++) {
        Element group = (Element) nodes.item(i);
        String numb = group.getAttribute("seq_numb");
        int n = MyUtil.getIntegerValue(numb);
        if (n < 1 || n > 9) {
          result = 1;
          Util.writeAccessLog("System constants-Identificy:", "Invalid number", group.toString());
        }
      }
    }

    return result;
  }

  /**
   * Same scheme as the identificies: seq_numb must lie in 1..9.
   */
  private static int processDependencies(Element root) throws Exception {
    int result = 0;

    NodeList nodes = root.getElementsByTagName("Dependency");
    int myCount = nodes.getLength();
    if (myCount < 1) {
      result = 1;
      Util.writeAccessLog("System constants:", "Too few dependencies", "");
    }
    else {
      for (int i = 0; i < myCount; i++) {
        Element group = (Element) nodes.item(i);
        String numb = group.getAttribute("seq_numb");
        int n = MyUtil.getIntegerValue(numb);
        if (n < 1 || n > 9) {
          result = 1;
          Util.writeAccessLog("System constants-Dependency:", "Invalid number", group.toString());
        }
      }
    }

    return result;
  }

  /**
   * Ignores both arguments and always returns 0.
   */
  private static int processIdentifDetails(int level, Element bottom) throws Exception {
    int result = 0;
    return result;
  }

  /**
   * Passes level 2 for Bottom, 1 for Middle and 0 for Top. Only a count other than one is logged,
   * and the result is always 0.
   */
  private static int processIdStructure(Element root) throws Exception {
    int result = 0;
    NodeList nodes = root.getElementsByTagName("Bottom");
    int num = nodes.getLength();
    if (num == 1) {
      processIdentifDetails(2,(Element) nodes.item(0));
    }
    else {
      Util.writeAccessLog("System constants:", "BottomIds not processed", "");
    }

    nodes = root.getElementsByTagName("Middle");
    num = nodes.getLength();
    if (num == 1) {
      processIdentifDetails(1,(Element) nodes.item(0));
    }
    else {
      Util.writeAccessLog("System constants:", "MiddleIds not processed", "");
    }

    nodes = root.getElementsByTagName("Top");
    num = nodes.getLength();
    if (num == 1) {
      processIdentifDetails(0,(Element) nodes.item(0));
    }
    else {
      Util.writeAccessLog("System constants:", "TopIds not processed", "");
    }

    return result;
  }

  /**
   * The version attribute must equal "1.17" exactly; any other value stops all further checks and
   * returns 1. A missing or repeated UploadNames or MainNames section returns 1 at once and skips
   * the sections after it.
   */
  private static int processRoot(Element root) throws Exception {
    int result = 0;
    int num;

    String version = root.getAttribute("version");
    if (version == null || !version.equals("1.17")) {
      Util.writeAccessLog("System constants:", "Invalid version", "");
      result = 1;
    }
    else {
      NodeList nodes = root.getElementsByTagName("UploadNames");
      num = nodes.getLength();
      if (num != 1) {
        Util.writeAccessLog("System constants:", "Invalid upload names", "");
        return 1;
      }
      else {
        result = processUploadNames((Element) nodes.item(0));
      }

      nodes = root.getElementsByTagName("MainNames");
      num = nodes.getLength();
      if (num != 1) {
        Util.writeAccessLog("System constants:", "Invalid main names", "");
        return 1;
      }
      else {
        // Keeps the worse of the two codes; for example, an upload result of 2 and a main-names
        // result of 1 give 2.
        result = Math.max(result, processMainNames((Element) nodes.item(0)));
      }

      // the following sections are checked and logged only, they do not affect the result
      nodes = root.getElementsByTagName("Vocabularies");
      num = nodes.getLength();
      if (num == 1) {
        processVocabularies((Element) nodes.item(0));
      }
      else {
        Util.writeAccessLog("System constants:", "Vocabularies not defined", "");
      }

      nodes = root.getElementsByTagName("Identificies");
      num = nodes.getLength();
      if (num == 1) {
        processIdentificies((Element) nodes.item(0));
      }
      else {
        Util.writeAccessLog("System constants:", "Identificies not defined", "");
      }

      nodes = root.getElementsByTagName("Dependencies");
      num = nodes.getLength();
      if (num == 1) {
        processDependencies((Element) nodes.item(0));
      }
      else {
        Util.writeAccessLog("System constants:", "Dependencies not defined", "");
      }

      nodes = root.getElementsByTagName("IdStructure");
      num = nodes.getLength();
      if (num == 1) {
        processIdStructure((Element) nodes.item(0));
      }
      else {
        Util.writeAccessLog("System constants:", "IdStructure not defined", "");
      }
    }

    return result;
  }

  /**
   * Returns 0 for a valid file, 1 for a parse, I/O or structure error, and 2 when only an upload
   * column name is unknown. A missing file makes parse throw, which is logged and gives 1.
   */
  public static int checkConstants(File systemConst) {
    int result = 0;
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // These two features stop the parser from loading external general and parameter entities
      // referenced by the file. If the parser does not support them, setFeature throws and the
      // method returns 1.
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder db = dbf.newDocumentBuilder();

      // Parse the input file to get a Document object
      Document doc = db.parse(systemConst);

      // Get the document's root XML node
      Element root = doc.getDocumentElement();

      // Normalize the text representation
      root.normalize();

      result = processRoot(root);
    }
    catch (Exception e) {
      if (e != null) {
        // The stack trace is captured into a string so the whole trace is written to the access
        // log as a single entry.
        CharArrayWriter cw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(cw, true);
        e.printStackTrace(pw);
        Util.writeAccessLog(cw.toString(), "", "");
      }
      result = 1;
    }

    return result;
  }
}
