/*
 * Saves four top records, two samples and one aliquot, with filter metadata for a text, number,
 * date and vocabulary field. It checks that filters set from request parameters narrow the
 * session's person, sample and aliquot queries, and that invalid values are flagged in the drawn
 * form. It also checks that a filter saved as a string restores the same query in another session.
 */
package renranix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renranix.com.TestApp.aliquot;
import static renranix.com.TestApp.named;
import static renranix.com.TestApp.request;
import static renranix.com.TestApp.sample;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sims.hibernate.Bottom;
import sims.hibernate.Middle;
import sims.hibernate.Persistent;
import sims.hibernate.Top;
import sims.hibernate.TopMetaData;
import sims.hibernate.Vocabulary1;

public class FilterObjectTest {
  private static Vocabulary1 red;

  /**
   * All four fields sit on level 0, whose form names begin with l0, as makeGenericHTML(0) shows.
   */
  private static TopMetaData meta(String key, String longName, int position) {
    TopMetaData metadata = named(new TopMetaData(), key);
    metadata.setLongName(longName);
    metadata.setPositionInFilter(position);
    return metadata;
  }

  private static Top top(String name, int age, int year) {
    Top top = named(new Top(), name);
    top.setIt1(age);
    top.setDt1(new GregorianCalendar(year, 4, 17).getTime());
    return top;
  }

  private static String names(List records) {
    List<String> names = new ArrayList<String>();
    for (Iterator iter = records.iterator(); iter.hasNext(); ) {
      names.add(((Persistent) iter.next()).getVisibleName());
    }
    return names.toString();
  }

  @BeforeClass
  public static void start() throws Exception {
    TestApp.start("filter");
    red = named(new Vocabulary1(), "red");
    Top ann = top("Ann", 30, 1990);
    Top anna = top("Anna", 40, 1990);
    Middle annSample = sample("S1", ann);
    Middle annaSample = sample("S2", anna);
    Bottom annAliquot = aliquot("A1", annSample);
    // Only Ann has an aliquot and only Ann and Anna have samples; Andy is born in 1985 and Bob
    // does not match An. Saved in this order, the ids give the result order.
    TestApp.save(meta("st1", "Note", 1), meta("it1", "Age", 2), meta("dt1", "Born", 3), meta("vt1", "Colour", 4),
            red, named(new Vocabulary1(), "blue"), ann, anna, top("Andy", 35, 1985), top("Bob", 30, 1990),
            annSample, annaSample, annAliquot);
    // Runs after the save so that the metadata manager sees the four filter fields.
    UserHttpSess.init();
  }

  @AfterClass
  public static void stop() {
    TestApp.stop();
  }

  @Test
  public void selectsRecordsThroughTheSessionQueries() {
    UserHttpSess sess = new UserHttpSess("alice");
    FilterObject filter = sess.getFilterObject();
    // Name An, age bounds 25 and 45, and birth year 1990 leave Ann and Anna: Andy fails the year
    // and Bob fails the name.
    filter.setFilter(request("persstring", "An", "l0it1", "25", "l0it1ex", "45", "l0dt1", "1990"));
    // -1 makes getList return every row, with no page limit.
    assertEquals("[Ann, Anna]", names(sess.getAllPersons(-1)));
    assertEquals("[S1, S2]", names(sess.getAllSamples(null, -1)));
    // Blank values put no condition on their field, so the year alone decides.
    filter.setFilter(request("persstring", "An", "l0it1", " ", "l0dt1", "1990", "l0dt1ex", " "));
    assertEquals("[Ann, Anna]", names(sess.getAllPersons(-1)));
    filter.setFilter(request("persstring", "An", "l0dt1", " "));
    // With the date blank only the name counts, so Andy returns.
    assertEquals("[Ann, Anna, Andy]", names(sess.getAllPersons(-1)));
    filter.setFilter(request("persstring", "An", "relevpers", "true"));
    // relevpers drops Andy, the only An record without a sample; adding relevsampl also drops
    // Anna, whose sample has no aliquot.
    assertEquals("[Ann, Anna]", names(sess.getAllPersons(-1)));
    filter.setFilter(request("persstring", "An", "relevpers", "true", "relevsampl", "true"));
    assertEquals("[Ann]", names(sess.getAllPersons(-1)));
    assertEquals("[A1]", names(sess.getAllAliquots(null, null, -1)));
    filter.clearFilter();
    // Clearing returns to the unfiltered query, with all four records in id order.
    assertEquals("[Ann, Anna, Andy, Bob]", names(sess.getAllPersons(-1)));
  }

  @Test
  public void checksAndDrawsTheForm() throws Exception {
    FilterObject filter = new UserHttpSess("alice").getFilterObject();
    assertTrue(filter.checkFilterValues(request()));
    // abc is not an integer, so the check fails and the redrawn form keeps abc on a field marked
    // Invalid value.
    assertFalse(filter.checkFilterValues(request("l0it1", "abc")));
    String html = filter.makeGenericHTML(0);
    assertTrue(html, html.contains("name='l0it1' value='abc' id=\"kluda\" title=\"Invalid value\">"));

    filter.setFilter(request("l0vt1", red.getId().toString(), "l0st1", "x"));
    // After clearing and then setting the temporary values, the form shows the filter set on the
    // line above: red selected and x in the text field.
    filter.clearTempFilterValues();
    filter.setTempFilterValues();
    html = filter.makeGenericHTML(0);
    assertTrue(html, html.contains("<select name='l0vt1'><option value='0'><option value='"));
    assertTrue(html, html.contains("<option selected value='" + red.getId() + "'>red"));
    assertTrue(html, html.contains("<input type='text' size='30' name='l0st1' value='x'>"));
    assertTrue(html, html.contains("name='l0dt1'"));
    // The clearing script empties the selects and text fields and checks radio 1 of the l0it1exex
    // group.
    String clear = filter.makeClearFilter(0);
    assertTrue(clear, clear.contains("document.fForm.l0vt1.selectedIndex=-1;"));
    assertTrue(clear, clear.contains("document.fForm.l0st1.value=\"\";"));
    assertTrue(clear, clear.contains("document.fForm.l0it1exex[1].checked=true;"));
  }

  @Test
  public void restoresASavedFilter() {
    UserHttpSess sess = new UserHttpSess("alice");
    FilterObject filter = sess.getFilterObject();
    filter.setFilter(request("persstring", "An", "l0it1", "25", "l0it1ex", "45", "l0dt1", "1990", "relevpers", "true"));
    UserHttpSess other = new UserHttpSess("alice");
    // Saving the filter as a string and reading it into a fresh session must give the same person
    // query and the same records.
    other.getFilterObject().stringToFilter(filter.filterToString());
    assertEquals(filter.getPersonString(false), other.getFilterObject().getPersonString(false));
    assertEquals("[Ann, Anna]", names(other.getAllPersons(-1)));
  }
}
