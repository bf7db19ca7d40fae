/*
 * Builds tab-separated export text for records at one of three levels: top, middle or bottom. A
 * header call sets the level, loads that level's rows from the session, and stores the column
 * count and value indexes that later row rendering reuses. iterator() then walks the loaded list.
 * In batch mode hasNext skips rows the batch manager has not selected, and next renders the row
 * hasNext left in currentObj. So a header call must come before iterator(), and hasNext before
 * each next.
 */
package renranix.com;

import java.util.Iterator;
import java.util.List;

import sims.hibernate.Bottom;
import sims.hibernate.MetadataManager;
import sims.hibernate.Middle;
import sims.hibernate.SimsData;
import sims.hibernate.Top;
import sims.hibernate.VocabulName;

 public final class DataExport implements Iterator {
  private UserHttpSess session;
  private Iterator objIterator;
  /**
   * Indexes passed to getValueArrayForExport, set together with colCount by the header call.
   */
  private byte[] valueIndexArray;
  private int colCount;
  private List objList;
  private boolean isBatch = false;
  /**
   * Written by hasNext and read by next, so the two calls must alternate.
   */
  private SimsData currentObj = null;
  private ViewBatchManager batchMan;
  /**
   * Set to 0, 1 or 2 by the header calls; next uses it to choose the record whose rights are
   * checked.
   */
  private int level;

  public DataExport (UserHttpSess tmpHttpSessObj, boolean isBatch) {
   session = tmpHttpSessObj;
    this.isBatch = isBatch;
   batchMan = session.getViewBatchManager();
  }

  public String getHeader(String selectName) {
   if (selectName.equals("top")) return getTopHeader ();
   if (selectName.equals("middle")) return getMiddleHeader ();
   if (selectName.equals("bottom")) return getBottomHeader ();
   // An unknown name returns null and leaves the previous list, level and columns unchanged.
   return null;
 }
    
  private String getTopHeader() {
   try {
   level = 0;
   StringBuffer sb = new StringBuffer();
   MetadataManager mdm = session.getMetadataManager();
   objList = session.getAllPersons(-1); // Used in iteration
   String [] keyArray = mdm.getPersonKeyArray();
	 colCount = keyArray.length;
	 valueIndexArray = mdm.getPersonIndexArray();
   for (int i = 0; i < colCount; i++) {
    // Tabs go only between columns, so keys A, B and C give "A\tB\tC" with no trailing tab.
    if (i > 0) sb.append("\t");
    sb.append(VocabulName.getTopPrefix());
    sb.append(mdm.getTopName(keyArray[i]));
   }
   return sb.toString();
   } catch (Exception ex) {
			 // On failure null is returned, but level and any fields set before the exception keep
			 // their new values.
			 Util.writeLog("getTopHeader",
									"selectName", (ex != null ? ex.getMessage() : "exception"));
			 return null;
	 }
  }

  private String getMiddleHeader() {
   try {
   level = 1;
   StringBuffer sb = new StringBuffer();
   MetadataManager mdm = session.getMetadataManager();
   ViewSampleManager vam = session.getViewSampleManager();
   Long persId = vam.getPersonId();
   // Middle rows are limited to the person held by the sample view manager.
   objList = session.getAllSamples(persId, -1); // Used in iteration
   String [] keyArray = mdm.getSampleKeyArray();
	 colCount = keyArray.length;
	 valueIndexArray = mdm.getSampleIndexArray();
   for (int i = 0; i < colCount; i++) {
    if (i > 0) sb.append("\t");
    sb.append(VocabulName.getMiddlePrefix());
    sb.append(mdm.getMiddleName(keyArray[i]));
   }
   return sb.toString();
   } catch (Exception ex) {
							 Util.writeLog("getMiddleHeader",
														 "selectName", (ex != null ? ex.getMessage() : "exception"));
							 return null;
					 }
  }

  private String getBottomHeader() {
   try {
   level = 2;
   StringBuffer sb = new StringBuffer();
   MetadataManager mdm = session.getMetadataManager();
   ViewAliquotManager vam = session.getViewAliquotManager();
   Long persId = vam.getPersonId();
   Long samplId = vam.getSampleId();
   objList = session.getAllAliquots(persId, samplId, -1); // Used in iteration
   String [] keyArray = mdm.getAliquotKeyArray();
	 colCount = keyArray.length;
	 valueIndexArray = mdm.getAliquotIndexArray();
   for (int i = 0; i < colCount; i++) {
    if (i > 0) sb.append("\t");
    sb.append(VocabulName.getBottomPrefix());
    sb.append(mdm.getBottomName(keyArray[i]));
   }
   return sb.toString();
   } catch (Exception ex) {
																	Util.writeLog("getBottomHeader",
																								"selectName", (ex != null ? ex.getMessage() : "exception"));
																	return null;
																}
  }

  /* Starts iteration over the rows loaded by the last header call */
  public Iterator iterator() {
   // Needs a successful header call first, or objList is still null.
   objIterator = objList.iterator();
   return this;
  }

  public boolean hasNext() {
   // Unselected rows are consumed here, so a true result leaves currentObj on a row to return.
   while (objIterator.hasNext()) {
	   currentObj = (SimsData) objIterator.next();
    if (isBatch == false) return true;
    if (batchMan.isSelected(currentObj.getId()) == true) return true;
   }
   return false;
  }
  
  public Object next() {
   int myRights = 0;
   if (currentObj == null) return null;
   if (level == 0) {
    // Rights always come from the top record: a middle row's parent, a bottom row's grandparent.
    myRights = session.getGrantedRights((Top) currentObj);
   } else if (level == 1) {
			myRights = session.getGrantedRights(((Middle) currentObj).getParent());
   } else if (level == 2) {
			myRights = session.getGrantedRights(((Bottom) currentObj).getParent().getParent());
   }
   // Rows below 1000 rights yield null rather than being skipped, so callers must handle null
   // rows.
   if (myRights < 1000) return null;
   try {
	 String [] values = currentObj.getValueArrayForExport(valueIndexArray, colCount);
   StringBuffer sb = new StringBuffer();
   for (int i = 0; i < colCount; i++) {
    if (i > 0) sb.append("\t");
    // Null values and "&nbsp;" become empty cells, keeping the column count fixed.
    sb.append((values[i] != null && !values[i].equals("&nbsp;") ? values[i] : ""));
   }
   return sb.toString();
   } catch (Exception ex) {
	   Util.writeLog("DataExport", ex.getMessage(), "");
   }
   return null;
  }

  /**
   * Removal is not supported and does nothing.
   */
  public void remove() {
  }
 }
