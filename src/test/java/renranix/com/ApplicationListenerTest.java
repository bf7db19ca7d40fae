/*
 * Starts the application in its own test root and checks that each mapped entity got a table and
 * that the log, work, data and protocol folders exist. It then stops the application and reads
 * both logs for the expected lines.
 */
package renranix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.hibernate.Session;
import org.junit.Test;

import renranix.pri.WebappConfig;

public class ApplicationListenerTest {

  @Test
  public void startsAndStops() throws Exception {
    File root = TestApp.start("listener");
    Session session = WebappConfig.getSamplesSessionFactory().openSession();
    // Counting the tables of the PUBLIC schema and comparing the count with the 22 mapped entities
    // shows that the schema built from the mappings is complete.
    Number tables = (Number) session.createNativeQuery(
            "select count(*) from information_schema.tables where table_schema = 'PUBLIC'").uniqueResult();
    session.close();
    assertEquals(22, tables.intValue());
    assertEquals(22, WebappConfig.getSamplesSessionFactory().getMetamodel().getEntities().size());
    assertTrue(new File(root, "log").isDirectory());
    assertTrue(new File(root, "work").isDirectory());
    assertTrue(WebappConfig.getDataDirectory().isDirectory());
    assertTrue(WebappConfig.getProtocolDirectory().isDirectory());

    List<String> access = Files.readAllLines(new File(root, "log/access.log").toPath());
    assertEquals(2, access.size());
    // Each line ends in a tab because the detail field written after the message is empty.
    assertTrue(access.get(0).endsWith("Dependencies not defined\t"));
    assertTrue(access.get(1).endsWith("IdStructure not defined\t"));

    TestApp.stop();
    List<String> log = Files.readAllLines(new File(root, "log/sims.log").toPath());
    assertTrue(log.get(log.size() - 1).endsWith("End of application"));
    for (String line : log) {
      assertFalse(line, line.contains("add class to factory") || line.contains("Build factory error"));
    }
  }
}
