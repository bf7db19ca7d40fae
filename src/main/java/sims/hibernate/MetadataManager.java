/*
 * Loads the field metadata of the top, middle and bottom levels once, at construction, together
 * with the keys of their shown columns, and answers later lookups from these in-memory copies. The
 * metadata lists feed filters and long-name lookups by key. The key arrays give column order, and
 * the index arrays turn those keys into SimsData column positions through Fieldname.
 */
package sims.hibernate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import renranix.com.Util;

/**
 * The metadata of the fields of the three levels, loaded from the database
 */
public final class MetadataManager {
  // metadata of each level in positionInFilter order
  private List topList = new ArrayList();
  private List middleList = new ArrayList();
  private List bottomList = new ArrayList();
  // keys of the shown fields of each level in colNumb order
  private String[] personKeys = new String[0];
  private String[] sampleKeys = new String[0];
  private String[] aliquotKeys = new String[0];

  public MetadataManager(SessionFactory factory) {
    Session session = null;
    try {
      // If any query fails, the error is only logged. Fields assigned before it keep their loaded
      // values, and the rest keep their empty defaults.
      session = factory.openSession();
      topList = getMetaData(session, "TopMetaData");
      middleList = getMetaData(session, "MiddleMetaData");
      bottomList = getMetaData(session, "BottomMetaData");
      personKeys = getKeys(session, "TopMetaData");
      sampleKeys = getKeys(session, "MiddleMetaData");
      aliquotKeys = getKeys(session, "BottomMetaData");
    }
    catch (Exception ex) {
      Util.writeLog("MetadataManager", ex.getMessage(), "");
    }
    finally {
      if (session != null) {
        session.close();
      }
    }
  }

  private static List getMetaData(Session session, String entity) {
    return session.createQuery("from " + entity + " order by positionInFilter, id").list();
  }

  private static String[] getKeys(Session session, String entity) {
    // Only fields with colNumb above zero are shown, so a field with 0 or a negative number is
    // left out of the key arrays.
    List keys = session.createQuery("select visibleName from " + entity + " where colNumb > 0 order by colNumb").list();
    return (String[]) keys.toArray(new String[keys.size()]);
  }

  // Returns the Fieldname row numbers of the keys
  private static byte[] getIndexArray(String[] keys) {
    byte[] indexes = new byte[keys.length];
    for (int i = 0; i < keys.length; i++) {
      // Known columns give 0 to 9, which fit in a byte. An unknown key gives -1, which
      // SimsData.getValue turns into a null value.
      indexes[i] = (byte) Fieldname.getRowNumber(keys[i]);
    }
    return indexes;
  }

  // Returns the metadata of the key in the list, null when there is none
  private static TempMetaData find(List list, String key) {
    // A linear scan that returns the first entry whose name matches.
    for (Iterator iter = list.iterator(); iter.hasNext(); ) {
      TempMetaData metadata = (TempMetaData) iter.next();
      if (metadata.getVisibleName().equals(key)) {
        return metadata;
      }
    }
    return null;
  }

  private static String getLongName(List list, String key) {
    TempMetaData metadata = find(list, key);
    return (metadata != null ? metadata.getLongName() : null);
  }

  public String[] getPersonKeyArray() {
    return personKeys;
  }

  public String[] getSampleKeyArray() {
    return sampleKeys;
  }

  public String[] getAliquotKeyArray() {
    return aliquotKeys;
  }

  public byte[] getPersonIndexArray() {
    // The array is built anew on each call from the key array.
    return getIndexArray(personKeys);
  }

  public byte[] getSampleIndexArray() {
    return getIndexArray(sampleKeys);
  }

  public byte[] getAliquotIndexArray() {
    return getIndexArray(aliquotKeys);
  }

  public String getTopName(String key) {
    return getLongName(topList, key);
  }

  public String getMiddleName(String key) {
    return getLongName(middleList, key);
  }

  public String getBottomName(String key) {
    return getLongName(bottomList, key);
  }

  // Tells whether the level (0 top, 1 middle, 2 bottom) has the field
  public boolean hasField(int level, String key) {
    // Any level other than 0 or 1 is treated as bottom; for example, level 5 searches the bottom
    // list.
    return find(level == 0 ? topList : (level == 1 ? middleList : bottomList), key) != null;
  }

  public List getPersonMetaDataForFilter() {
    // Returns the stored list itself, so a change made by one caller is seen by every later
    // caller.
    return topList;
  }

  public List getSampleMetaDataForFilter() {
    return middleList;
  }

  public List getAliquotMetaDataForFilter() {
    return bottomList;
  }
}
