/*
 * Builds one user, alice, in the groups lab and low, plus four top records with differing owners
 * and groups, and samples and aliquots under two of them. It then checks what a session of alice
 * exports at each level and which rights it is granted. Each walk of the export follows a
 * getHeader call that names the level.
 */
package renranix.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static renranix.com.TestApp.aliquot;
import static renranix.com.TestApp.named;
import static renranix.com.TestApp.sample;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sims.hibernate.Bottom;
import sims.hibernate.BottomMetaData;
import sims.hibernate.Middle;
import sims.hibernate.MiddleMetaData;
import sims.hibernate.TempMetaData;
import sims.hibernate.Top;
import sims.hibernate.TopMetaData;
import sims.hibernate.User;
import sims.hibernate.UserGroup;
import sims.hibernate.UserGroupMembership;
import sims.hibernate.UserGroupRights;

public class DataExportTest {
  private static Top own, lab, other, low;
  private static Middle ownSample, labSample;

  /**
   * Sets the field key, the shown name and the column; the st1 field gets column 0 and is left out
   * of the header below.
   */
  private static TempMetaData meta(TempMetaData metadata, String key, String longName, int colNumb) {
    named(metadata, key).setLongName(longName);
    metadata.setColNumb(colNumb);
    return metadata;
  }

  private static Top top(String name, String owner, String group, Integer age) {
    Top top = named(new Top(), name);
    top.setOwner(owner);
    top.setOwnerGroup(group);
    top.setIt1(age);
    return top;
  }

  private static UserGroupRights rights(UserGroup group, int value) {
    UserGroupRights rights = new UserGroupRights();
    rights.setUserGroup(group);
    rights.setRights(value);
    return rights;
  }

  @BeforeClass
  public static void start() throws Exception {
    TestApp.start("export");
    User alice = named(new User(), "alice");
    UserGroup labGroup = named(new UserGroup(), "lab");
    UserGroup lowGroup = named(new UserGroup(), "low");
    UserGroupMembership inLab = new UserGroupMembership();
    inLab.setUser(alice);
    inLab.setUserGroup(labGroup);
    UserGroupMembership inLow = new UserGroupMembership();
    inLow.setUser(alice);
    inLow.setUserGroup(lowGroup);
    // Only own is owned by alice; lab, other and low belong to bob and differ only by group, which
    // drives the rights checked in grantsRights.
    own = top("Ann", "alice", "none", 30);
    // Months count from 0, so 4 is May and the export shows 1990-05-17.
    own.setDt1(new GregorianCalendar(1990, 4, 17).getTime());
    lab = top("Ben", "bob", "lab", null);
    other = top("Cid", "bob", "other", 50);
    low = top("Dan", "bob", "low", 60);
    ownSample = sample("S1", own);
    labSample = sample("S2", lab);
    Bottom ownAliquot1 = aliquot("A1", ownSample);
    Bottom ownAliquot2 = aliquot("A2", ownSample);
    Bottom labAliquot = aliquot("A3", labSample);
    // The lab group holds two rights rows, 500 and 2000, so the granted rights for lab take the
    // greater, 2000.
    TestApp.save(meta(new TopMetaData(), "visibleName", "Name", 1), meta(new TopMetaData(), "it1", "Age", 2),
            meta(new TopMetaData(), "dt1", "Born", 3), meta(new TopMetaData(), "st1", "Note", 0),
            meta(new MiddleMetaData(), "visibleName", "Sample", 1), meta(new BottomMetaData(), "visibleName", "Aliquot", 1),
            alice, labGroup, lowGroup, inLab, inLow, rights(labGroup, 500), rights(labGroup, 2000), rights(lowGroup, 999),
            own, lab, other, low, ownSample, labSample, ownAliquot1, ownAliquot2, labAliquot);
    // Runs after the save so that the shared metadata manager reads the field metadata saved just
    // above.
    UserHttpSess.init();
  }

  @AfterClass
  public static void stop() {
    TestApp.stop();
  }

  private static List<String> lines(DataExport export) {
    List<String> lines = new ArrayList<String>();
    for (Iterator rows = export.iterator(); rows.hasNext(); ) {
      lines.add((String) rows.next());
    }
    return lines;
  }

  @Test
  public void exportsReadableRowsOfEachLevel() {
    UserHttpSess sess = new UserHttpSess("alice");
    DataExport export = new DataExport(sess, false);
    assertEquals("P_Name\tP_Age\tP_Born", export.getHeader("top"));
    List<String> lines = lines(export);
    // Ben has no age or birth date, so his row holds two empty fields; Cid and Dan, on whom alice
    // gets rights 0 and 999, come through as null rows.
    assertEquals("[Ann\t30\t1990-05-17, Ben\t\t, null, null]", lines.toString());

    sess.getViewSampleManager().setPersonId(own.getId());
    assertEquals("S_Sample", export.getHeader("middle"));
    assertEquals("[S1]", lines(export).toString());
    sess.getViewAliquotManager().setPersonAndSampleId(lab.getId(), labSample.getId());
    assertEquals("A_Aliquot", export.getHeader("bottom"));
    assertEquals("[A3]", lines(export).toString());
    // With the sample left null, the aliquots of all samples of the person are listed.
    sess.getViewAliquotManager().setPersonAndSampleId(own.getId(), null);
    export.getHeader("bottom");
    assertEquals("[A1, A2]", lines(export).toString());
    assertNull(export.getHeader("nothing"));

    // A batch export lists only the records marked in the session's batch manager, here Ben.
    DataExport batch = new DataExport(sess, true);
    sess.getViewBatchManager().setSelected(lab.getId(), true);
    batch.getHeader("top");
    assertEquals("[Ben\t\t]", lines(batch).toString());
  }

  @Test
  public void grantsRights() {
    UserHttpSess sess = new UserHttpSess("alice");
    // Ownership gives 3000 without a query; lab gives max(500, 2000) = 2000 and low gives 999.
    // Alice has no membership in the group other, so the max over no rows is null and the result
    // is 0.
    assertEquals(3000, sess.getGrantedRights(own));
    assertEquals(2000, sess.getGrantedRights(lab));
    assertEquals(999, sess.getGrantedRights(low));
    assertEquals(0, sess.getGrantedRights(other));
    // carol is in no group, so the query finds no row and the rights fall back to 0.
    assertEquals(0, new UserHttpSess("carol").getGrantedRights(lab));
  }
}
