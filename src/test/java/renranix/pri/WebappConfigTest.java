/*
 * Checks WebappConfig.checkConstants by writing the shipped systemConst.xml to a temp file with
 * one text replacement. It expects 0 for the unchanged file and a nonzero count when a version
 * attribute, an element name or a column value is altered.
 */
package renranix.pri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class WebappConfigTest {

  // Writes the shipped system constants with one replacement and checks them
  private static int check(String from, String to) throws Exception {
    String text = new String(Files.readAllBytes(Paths.get("src/main/webapp/conf/systemConst.xml")), "UTF-8");
    File file = File.createTempFile("systemConst", ".xml");
    Files.write(file.toPath(), text.replace(from, to).getBytes("UTF-8"));
    return WebappConfig.checkConstants(file);
  }

  @Test
  public void checksConstants() throws Exception {
    // Replacing "" with "" leaves the text unchanged.
    assertEquals(0, check("", ""));
    assertEquals(1, check("version=\"1.17\"", "version=\"1.16\""));
    assertEquals(1, check("MainNames>", "Names>"));
    assertNotEquals(0, check("column=\"st1\"", "column=\"nothing\""));
  }
}
