/*
 * Test helpers that start the web application on a fresh temp folder and a named in-memory H2
 * database, build Top, Middle and Bottom entity chains, save them, and fake posted forms. start
 * runs the listener's initialisation and stop runs its teardown. save opens its session from
 * WebappConfig's samples session factory, so it is meant to be called between start and stop.
 */
package renranix.com;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;

import renranix.pri.WebappConfig;
import sims.hibernate.Bottom;
import sims.hibernate.Middle;
import sims.hibernate.Persistent;
import sims.hibernate.Top;

// Starts SIMS through ApplicationListener in a temporary folder, on an in-memory H2 database
public final class TestApp {

  public static File start(String database) throws Exception {
    // The temp folder acts as the web root, because getRealPath below resolves every path under
    // it.
    File root = Files.createTempDirectory("sims").toFile();
    new File(root, "conf").mkdir();
    // The source path is relative to the working directory, so tests must run from the project
    // root.
    Files.copy(Paths.get("src/main/webapp/conf/systemConst.xml"), new File(root, "conf/systemConst.xml").toPath());
    ServletContext sct = mock(ServletContext.class);
    // Any path maps under the root, e.g. "conf/systemConst.xml" becomes root/conf/systemConst.xml.
    when(sct.getRealPath(anyString())).thenAnswer(call -> new File(root, (String) call.getArgument(0)).getPath());
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
    // data saved in one session is still there for the next; distinct names give each test its own
    // database.
    when(sct.getInitParameter("sample.url")).thenReturn("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
    when(sct.getInitParameter("sample.username")).thenReturn("sa");
    new ApplicationListener().contextInitialized(new ServletContextEvent(sct));
    return root;
  }

  public static void stop() {
    // A null event is passed here instead of a built one.
    new ApplicationListener().contextDestroyed(null);
  }

  // Saves the objects in one transaction
  public static void save(Object... objects) {
    Session session = WebappConfig.getSamplesSessionFactory().openSession();
    session.beginTransaction();
    for (Object object : objects) {
      session.save(object);
    }
    // There is a single commit after every object is saved, so all the objects land together.
    session.getTransaction().commit();
    session.close();
  }

  /**
   * The same object is returned, so this can wrap a constructor call inline.
   */
  public static <T extends Persistent> T named(T object, String name) {
    object.setVisibleName(name);
    return object;
  }

  public static Middle sample(String name, Top parent) {
    Middle sample = named(new Middle(), name);
    sample.setParent(parent);
    return sample;
  }

  public static Bottom aliquot(String name, Middle parent) {
    Bottom aliquot = named(new Bottom(), name);
    aliquot.setParent(parent);
    return aliquot;
  }

  // A posted form of name, value pairs
  public static HttpServletRequest request(String... pairs) {
    // Arguments alternate name then value; a repeated name keeps its last value, e.g. request("a",
    // "1", "a", "2") gives "2", and an odd count throws on the last name.
    HashMap<String, String> values = new HashMap<String, String>();
    for (int i = 0; i < pairs.length; i += 2) {
      values.put(pairs[i], pairs[i + 1]);
    }
    HttpServletRequest request = mock(HttpServletRequest.class);
    // A name that was never posted gives null.
    when(request.getParameter(anyString())).thenAnswer(call -> values.get(call.getArgument(0)));
    return request;
  }
}
