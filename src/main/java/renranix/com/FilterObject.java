/*
 * Turns a three-level filter form into HQL conditions, renders that form, and saves and restores
 * the filter as a string. The aliases myTop, myMiddle and myBottom are linked through their parent
 * ids. checkFilterValues copies raw request input into the working map tempFilterValues and flags
 * bad fields in invalidFields. makeGenericHTML and getSearchVocabulary redraw the form from that
 * working map, and getFieldId consumes the flags as it goes. setGenericFilter builds the committed
 * map filterValues and the three condition fragments, which getPersonString, getSampleString and
 * getAliquotString join into a query tail. filterToString and stringToFilter round-trip
 * filterValues, and stringToFilter rebuilds the fragments from it through setGenericString.
 */
package renranix.com;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.HibernateException;

import sims.hibernate.MetadataManager;
import sims.hibernate.TempMetaData;
import sims.hibernate.VocabulName;

/**
 * Keeps three views of one filter side by side: committed values in filterValues, an editable copy
 * in tempFilterValues for redrawing the form, and the HQL fragments in topString, middleString and
 * bottomString that are derived from the committed values.
 */
public final class FilterObject {
	/**
	 * Conditions on the myTop alias joined by " and " with the trailing " and " removed, or null
	 * when no top-level condition was accepted.
	 */
	private String			topString		= null;
	/**
	 * Conditions on myMiddle, built the same way as topString; null when empty.
	 */
	private String			middleString	= null;
	/**
	 * Conditions on myBottom, built the same way as topString; null when empty.
	 */
	private String			bottomString	= null;
	/**
	 * When true, getPersonString joins Middle and applies middleString. Starts true and is reset
	 * by each rebuild from "relevpers".
	 */
	private boolean			relevantTop		= true;
	/**
	 * When true (and relevantTop is true), getPersonString also joins Bottom; getSampleString
	 * joins Bottom whenever this is true. Reset from "relevsampl".
	 */
	private boolean			relevantMiddle	= true;
	/**
	 * Committed filter: request parameter names, with per-level fields prefixed l0, l1 or l2,
	 * mapped to the accepted raw values. This map is what filterToString saves and
	 * setGenericString reads.
	 */
	private HashMap<String, String>	filterValues     = null;
	/**
	 * Working copy read by the form renderers. It stays null until setTempFilterValues or
	 * checkFilterValues creates it, and while it is null the readers return null, "" or false.
	 */
	private HashMap<String, String>	tempFilterValues = null;
	/**
	 * Field name to error code, created lazily by setInvalidFields. Entries are removed one by one
	 * as getFieldId reads them.
	 */
	private HashMap<String, Integer> invalidFields = null;
	/**
	 * Supplies the per-level hasField checks and the metadata lists that drive the form and the
	 * reset script.
	 */
	private MetadataManager    mdm;
	/**
	 * Source of the id/name rows for select lists in getSearchVocabulary.
	 */
	private UserHttpSess    session;
	/**
	 * True after the last rebuild left filterValues non-empty. A stored "relevpers" or
	 * "relevsampl" flag alone is enough to make it true.
	 */
	private boolean         filterNotEmpty = false;

	/**
	 * The fragments start null and both relevant flags start true, so until a filter is set the
	 * query builders emit only the join, parent-link and technology clauses.
	 */
	public FilterObject(UserHttpSess session, MetadataManager mdm) {
		this.mdm        = mdm;
		this.session    = session;
		filterValues    = new HashMap<String,String>();
		filterNotEmpty  = false;
	}

	/**
	 * Reports the flag from the last rebuild; it does not inspect filterValues again.
	 */
	public boolean isFilter() { return filterNotEmpty; }
	/**
	 * Only lowers the flag. filterValues and the three fragments are kept, so the get*String
	 * builders still apply the old conditions.
	 */
	public void clearFilter() { filterNotEmpty = false;}
	/**
	 * Rebuilds the committed filter from the request; tempFilterValues is not touched.
	 */
	public void setFilter(HttpServletRequest request) {
			setGenericFilter(request);
	}

	/**
	 * Copies the committed values only when no working copy exists, so a copy that holds rejected
	 * input from checkFilterValues survives to be redrawn.
	 */
	public void setTempFilterValues() {
		if (tempFilterValues == null) tempFilterValues = new HashMap<String,String>(filterValues);
	}

	/**
	 * After this, getFilterString returns "" and getFilterBoolean returns false until a new
	 * working copy is made.
	 */
	public void clearTempFilterValues() {
		tempFilterValues = null;
	}

	/**
	 * Reads the committed map, unlike getTempFilterValue, getFilterString and getFilterBoolean,
	 * which read the working copy.
	 */
	public String getFilterValue(String fieldName) {
		String value = null;
		if (filterValues != null) value = filterValues.get(fieldName);
		return value;
	}

	public String getTempFilterValue(String fieldName) {
		String value = null;
		if (tempFilterValues != null) value = tempFilterValues.get(fieldName);
		return value;
	}

	/**
	 * Tests whether the key is present, so a key stored with any value counts.
	 */
	public boolean containsFilterValue(String key) {
		if (filterValues != null && filterValues.containsKey(key)) return true;
		return false;
	}

	/**
	 * Reads the working copy and turns a missing key, or a missing copy, into "" so the result can
	 * go straight into a form field.
	 */
	public String getFilterString(String fieldName) {
		String value = null;
		if (tempFilterValues != null) value = tempFilterValues.get(fieldName);
		return (value == null) ? "" : value;
	}

	/**
	 * Any stored value counts as true, including "0". For string fields checkFilterValues stores
	 * the "ex" key only when its value is "1", so true there means an exact match was chosen.
	 */
	public boolean getFilterBoolean(String fieldName) {
		Object found = null;
		if (tempFilterValues != null) found = tempFilterValues.get(fieldName);
		if (found != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the from/where tail of a query rooted at myTop, using comma joins plus parent-id
	 * conditions; the caller must bind :technid when isTechn is true. Example: relevantTop true,
	 * relevantMiddle false, topString "(myTop.owner = 'x')", isTechn true gives ", Middle as
	 * myMiddle where myTop.technology=:technid  and (myTop.owner = 'x') and
	 * myMiddle.parent=myTop.id".
	 */
	public String getPersonString(boolean isTechn) {
		StringBuffer sb = new StringBuffer();
		// Middle and Bottom are joined only through relevantTop, so relevantMiddle alone has no
		// effect in this query.
		if (relevantTop) {
			sb.append(", Middle as myMiddle");
			if (relevantMiddle)
				sb.append(", Bottom as myBottom");
		}
		// The technology clause ends with a space, so each condition appended after it can start
		// with " and ".
		sb.append(" where myTop.technology")
				.append(isTechn ? "=:technid " : " is null ");
		if (topString != null)
			sb.append(" and ").append(topString);
		// middleString and bottomString apply only when their levels are joined; with relevantTop
		// false, any middle or bottom condition is dropped from this query.
		if (relevantTop) {
			sb.append(" and myMiddle.parent=myTop.id");
			if (middleString != null)
				sb.append(" and ").append(middleString);
			if (relevantMiddle) {
				sb.append(" and ").append("myBottom.parent=myMiddle.id");
				if (bottomString != null)
					sb.append(" and ").append(bottomString);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the tail of a query rooted at myMiddle. Top is joined only when there is a top
	 * condition, and Bottom only when relevantMiddle is true. Example: topString null,
	 * middleString "m", relevantMiddle false, isTechn false gives " where myMiddle.technology is
	 * null  and m".
	 */
	public String getSampleString(boolean isTechn) {
		StringBuffer sb = new StringBuffer();
		if (relevantMiddle)
			sb.append(", Bottom as myBottom");
		// Top is joined only to evaluate topString, so an empty top filter adds no join.
		if (topString != null)
			sb.append(", Top as myTop");
		sb.append(" where myMiddle.technology")
				.append(isTechn ? "=:technid " : " is null ");
		if (topString != null) {
			// No leading space is needed because the technology clause already ends with one.
			sb.append("and myMiddle.parent=myTop.id and ").append(topString);
			if (middleString != null)
				sb.append(" and ").append(middleString);
		} else
			if(middleString != null)
			sb.append(" and ").append(middleString);
		// The Bottom join follows relevantMiddle even when bottomString is null, so the query is
		// still restricted to rows that have a Bottom child.
		if (relevantMiddle) {
			sb.append(" and myBottom.parent=myMiddle.id");
			if (bottomString != null)
				sb.append(" and ").append(bottomString);
		}
		return sb.toString();
	}

	/**
	 * Builds the tail of a query rooted at myBottom. Middle is joined when there is a middle or a
	 * top condition, and Top only for a top condition. The relevant flags are ignored here.
	 */
	public String getAliquotString(boolean isTechn) {
		StringBuffer sb = new StringBuffer();
		if (middleString != null || topString != null)
			sb.append(", Middle as myMiddle");
		if (topString != null)
			sb.append(", Top as myTop");
		sb.append(" where myBottom.technology")
				.append(isTechn ? "=:technid " : " is null ");
		if (topString != null) {
			// Both parent links are needed so the top conditions reach myBottom through myMiddle.
			sb.append("and myBottom.parent=myMiddle.id and myMiddle.parent=myTop.id and ")
					.append(topString);
			if (middleString != null)
				sb.append(" and ").append(middleString);
			if (bottomString != null)
				sb.append(" and ").append(bottomString);
		} else
			if (middleString != null) {
				sb.append(" and myBottom.parent=myMiddle.id and ").append(middleString);
				if (bottomString != null)
					sb.append(" and ").append(bottomString);
			} else
				if (bottomString != null)
					sb.append(" and ").append(bottomString);
		return sb.toString();
	}

	/**
	 * Emits one table cell with two four-character year inputs named fieldName+"a" and
	 * fieldName+"b", labelled from and to.
	 */
	public String getSearchDatePrompter(String fieldName) {
		StringBuffer sb = new StringBuffer();
		Date aDate = null;
		Date bDate = null;
		sb.append("<td><table><tr><td class='dialh'>from(yyyy)</td>");
		sb.append("<td><input type='text' name='")
				.append(fieldName).append("a' maxlength='4' size='4' value='");
		if (aDate != null)
			sb.append(Util.getYear(aDate));
		sb.append("'></td></tr><tr><td class='dialh'>to(yyyy)</td>");
		sb.append("<td><input type='text' name='")
				.append(fieldName).append("b' maxlength='4' size='4' value='");
		if (bDate != null)
			sb.append(Util.getYear(bDate));
		sb.append("'></td></tr></table></td>");
		return sb.toString();
	}

	/**
	 * Returns 1 January 00:00 of the given year, or null when the text does not parse or the year
	 * is outside 1901 to 2099 (both bounds exclusive). Seconds and milliseconds keep the values of
	 * the current time, because the five-argument set leaves them unchanged.
	 */
	private Date getLowDate(String year) {
		Date myDate = null;
		try {
			int yy = Integer.parseInt(year);
			// These bounds are stricter than checkYear, which accepts 1900 and 2100.
			if (yy > 1900 && yy < 2100) {
				Calendar myCal = Calendar.getInstance();
				myCal.set(yy, Calendar.JANUARY, 1, 0, 0);
				myDate = myCal.getTime();
			}
		} catch (Exception ex) {
		}
		return myDate;
	}

	/**
	 * Mirror of getLowDate that returns 31 December 23:59 of the year, or null on the same inputs.
	 */
	private Date getHighDate(String year) {
		Date myDate = null;
		try {
			int yy = Integer.parseInt(year);
			if (yy > 1900 && yy < 2100) {
				Calendar myCal = Calendar.getInstance();
				myCal.set(yy, Calendar.DECEMBER, 31, 23, 59);
				myDate = myCal.getTime();
			}
		} catch (Exception ex) {
		}
		return myDate;
	}

	/**
	 * Renders a select list from rows of Object[]{Long id, String name}, with the row whose id
	 * matches the working copy's value pre-selected. A stored value that is not numeric makes new
	 * Long throw NumberFormatException.
	 */
	public String getSearchVocabulary(Class cl, String fieldName)
			throws HibernateException {
		StringBuffer sb = new StringBuffer();
		// When the list is null, only the closing "</select></td>" is emitted.
		List list = session.getAllIdAndNames(cl);
		if (list != null) {
			sb.append("<td><select name='").append(fieldName).append("'>");
			// The leading option has value 0, which setTypeFilter and setTypeString treat as no
			// selection.
			sb.append("<option value='0'>");
			// Taken from the working copy, so the selection shown is the one the user last
			// submitted, not necessarily the committed one.
			String selectedIds = getTempFilterValue(fieldName);
			Long selectedId = new Long(0);
			if (selectedIds != null)
				selectedId = new Long(selectedIds);
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				// Each row holds the id at index 0 and the visible name at index 1; any other
				// shape fails the casts.
				Object[] obj = (Object[]) iter.next();
				Long id = (Long) obj[0];
				String visibleName = (String) obj[1];
				sb.append("<option");
				if (id.equals(selectedId))
					sb.append(" selected");
				sb.append(" value='").append(id).append("'>")
						.append(visibleName);
			}
		}
		// The closing tag is emitted even when no opening select was written.
		sb.append("</select></td>");
		return sb.toString();
	}

	/**
	 * Called at the start of each checkFilterValues run, so the flags never carry over from an
	 * earlier submission.
	 */
	public void clearInvalidFields() {invalidFields = null;}
	/**
	 * A later mark for the same field replaces the earlier code.
	 */
	private void setInvalidFields(String fieldName, int errorCode) {
		if (invalidFields == null) invalidFields = new HashMap<String,Integer>();
		invalidFields.put(fieldName, new Integer(errorCode));
	}
	/**
	 * Returns an attribute string with a leading space for a flagged field, otherwise "". Reading
	 * a field removes its flag, so it is highlighted in only one render.
	 */
	private String getFieldId(String fieldName) {
		if (invalidFields != null) {
			Integer code = invalidFields.get(fieldName);
			invalidFields.remove(fieldName);
			if (code != null) return " id=\"kluda\" title=\"Invalid value\"";
		}
		return "";
	}

	// Doubles single quotes so that a value can be placed inside an HQL string literal
	private static String escapeHql(String value) {
		// Example: O'Brien becomes O''Brien.
		return value.replace("'", "''");
	}

	// Escapes a value for use inside an HTML attribute
	static String escapeHtml(String value) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. Example: a<'b' becomes a&lt;&#39;b&#39;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}

	/**
	 * Validates a date split across the parameters base, base1, base2, base3 and base4 (year,
	 * month, day, hour, minute). It returns true when all five are absent or empty.
	 */
	private boolean checkDate(HttpServletRequest request, String fieldName) {
		int       dd = 1, mm = 1, yy = 0, hh = 0, mi = 0;
		boolean   valid = true;
		String    baseName = fieldName;
		String    year, month, day, hour, minute;
		// Month, day, hour and minute default to 1, 1, 0 and 0 and are checked only when sent. A
		// part that is sent but empty fails parseInt and makes the result false.
		year     = request.getParameter(baseName);
		month    = request.getParameter(baseName+'1');
		day      = request.getParameter(baseName+'2');
		hour     = request.getParameter(baseName+'3');
		minute   = request.getParameter(baseName+'4');
		// Any one non-empty part triggers full checking. The year is then required, so a lone
		// month with no year is invalid.
		if ((year != null && !year.equals("")) || (month != null && !month.equals("")) || (day != null && !day.equals("")) ||
			(hour != null && !hour.equals("")) || (minute != null && !minute.equals(""))) {
			try {
				// Checks ranges only. Day 31 is accepted for every month, so 31 February passes.
				yy = Integer.parseInt(year);
				if (yy < 1900 || yy > 2100) valid = false;
			} catch (Exception ex) {
				valid = false;
			}
			if (month != null) {
				try {
					mm = Integer.parseInt(month);
					if (mm < 1 || mm > 12) valid = false;
				} catch (Exception ex) {
					valid = false;
				}
			}
			if (day != null) {
				try {
					dd = Integer.parseInt(day);
					if (dd < 1 || dd > 31) valid = false;
				} catch (Exception ex) {
					valid = false;
				}
			}
			if (hour != null) {
				try {
					hh = Integer.parseInt(hour);
					if (hh < 0 || hh > 23) valid = false;
				} catch (Exception ex) {
					valid = false;
				}
			}
			if (minute != null) {
				try {
					mi = Integer.parseInt(minute);
					if (mi < 0 || mi > 59) valid = false;
				} catch (Exception ex) {
					valid = false;
				}
			}
			return valid;
		} else {
			return valid;
		}
	}

	/**
	 * A blank or whitespace-only year is valid; otherwise it must parse to 1900 to 2100 inclusive.
	 * Only the emptiness test trims, so " 2000" fails parseInt. Callers check for null first.
	 */
	private boolean checkYear(String year) {
		int       yy = 0;
		boolean   valid = true;
		if (!year.trim().equals("")) {
			try {
				yy = Integer.parseInt(year);
				if (yy < 1900 || yy > 2100) valid = false;
			} catch (Exception ex) {
				valid = false;
			}
		} else {
			return valid;
		}
		return valid;
	}

	/**
	 * Copies one level's parameters into tempFilterValues, which must already exist, and returns
	 * false if any numeric or year field fails. Failing values are still stored so the form can
	 * show what was typed.
	 */
	private boolean checkFilterValues(int type, HttpServletRequest request) throws Exception {
		boolean valid = true;
		// Any type other than 0 or 1 is treated as level l2.
		String  prefix = (type == 0) ? "l0" : ((type == 1) ? "l1" : "l2");
		String  value;
		// The VocabulName field lists are 1-based and inclusive of their counts. Only fields mdm
		// reports for this level are read.
		for (int i = 1; i<= VocabulName.getIdentificyCount(); i++) {
			String key = VocabulName.getFieldNameIVT(i);
			// Identifier and vocabulary values come from selects and are stored without checking.
			if (mdm.hasField(type, key)) {
				value = request.getParameter(prefix + key);
				if (value != null) {
					tempFilterValues.put(prefix+key, value);
				}
			}
		}
		for (int i = 1; i<= VocabulName.getVocabularyCount(); i++) {
			String key = VocabulName.getFieldNameVT(i);
			if (mdm.hasField(type, key)) {
				value = request.getParameter(prefix + key);
				if (value != null) {
					tempFilterValues.put(prefix+key, value);
				}
			}
		}
		// String fields store their text unvalidated. Their "ex" flag is stored only as "1" so
		// getFilterBoolean can read it as the exact-match choice.
		for (int i = 1; i<= VocabulName.getStringCount(type); i++) {
			String key = VocabulName.getFieldNameST(i);
			if (mdm.hasField(type, key)) {
				value = request.getParameter(prefix + key);
				if (value != null) {
					tempFilterValues.put(prefix+key, value);
				}
				value = request.getParameter(prefix + key + "ex");
				if (value != null && value.equals("1")) {
					tempFilterValues.put(prefix + key + "ex", value);
				}
			}
		}
		// For numbers, "ex" is the upper bound of an interval and gets the same check as the lower
		// bound. Each failure is marked with code 7 for getFieldId.
		for (int i = 1; i<= VocabulName.getIntegerCount(type); i++) {
			String key = VocabulName.getFieldNameIT(i);
			if (mdm.hasField(type, key)) {
				value = request.getParameter(prefix + key);
				if (value != null) {
					tempFilterValues.put(prefix+key, value);
					if (!Util.checkIntegerValue(value)) {
						valid = false;
						setInvalidFields(prefix+key, 7);
					}
				}
				// The upper bound is stored whenever it is sent, even empty. An empty string makes
				// makeGenericHTML show the interval mode.
				value = request.getParameter(prefix + key + "ex");
				if (value != null) {
					tempFilterValues.put(prefix + key + "ex", value);
					if (!Util.checkIntegerValue(value)) {
						valid = false;
						setInvalidFields(prefix + key + "ex", 7);
					}
				}
			}
		}
		// Same handling as the integer fields, but checked with Util.checkFloatValue.
		for (int i = 1; i<= VocabulName.getFloatCount(type); i++) {
			String key = VocabulName.getFieldNameFT(i);
			if (mdm.hasField(type, key)) {
				value = request.getParameter(prefix + key);
				if (value != null) {
					tempFilterValues.put(prefix+key, value);
					if (!Util.checkFloatValue(value)) {
						valid = false;
						setInvalidFields(prefix+key, 7);
					}
				}
				value = request.getParameter(prefix + key + "ex");
				if (value != null) {
					tempFilterValues.put(prefix + key + "ex", value);
					if (!Util.checkFloatValue(value)) {
						valid = false;
						setInvalidFields(prefix + key + "ex", 7);
					}
				}
			}
		}
		// Date fields hold whole years checked by checkYear, so a blank lower or upper year is not
		// flagged.
		for (int i = 1; i<= VocabulName.getDateCount(type); i++) {
			String key = VocabulName.getFieldNameDT(i);
			if (mdm.hasField(type, key)) {
				value = request.getParameter(prefix + key);
				if (value != null) {
					tempFilterValues.put(prefix + key, value);
					if (!checkYear(value)) {
						valid = false;
						setInvalidFields(prefix + key, 7);
					}
				}
				value = request.getParameter(prefix + key + "ex");
				if (value != null) {
					tempFilterValues.put(prefix + key + "ex", value);
					if (!checkYear(value)) {
						valid = false;
						setInvalidFields(prefix + key + "ex", 7);
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Rebuilds the working copy from the request. All three levels are always checked so that
	 * every bad field gets marked in one pass. The result is true only if all three pass; the
	 * global fields below are stored unchecked.
	 */
	public boolean checkFilterValues(HttpServletRequest request) throws Exception {
		clearInvalidFields();
		// A fresh map replaces any earlier copy, including one made by setTempFilterValues.
		tempFilterValues = new HashMap<String,String>();
		boolean valid1 = checkFilterValues(0, request);
		boolean valid2 = checkFilterValues(1, request);
		boolean valid3 = checkFilterValues(2, request);
		String param = request.getParameter("relevpers");
		// Presence alone sets "true" here, whereas setGenericFilter needs the parameter value to
		// be "true" (ignoring case).
		if (param != null) tempFilterValues.put("relevpers", "true");
		param = request.getParameter("relevsampl");
		if (param != null) tempFilterValues.put("relevsampl", "true");
		// Empty owner parameters are left out so the form shows them as unset.
		String owgroup = request.getParameter("ow_group");
		if (owgroup != null && !owgroup.equals("")) {
			tempFilterValues.put("ow_group", owgroup);
		}
		String owuser = request.getParameter("ow_user");
		if (owuser != null && !owuser.equals("")) {
			tempFilterValues.put("ow_user", owuser);
		}
		// The visible-name searches follow the same rule as per-level strings: the text only when
		// non-blank, and the "ex" flag only as "1".
		String persstring   = request.getParameter("persstring");
		String persstringex = request.getParameter("persstringex");
		if (persstring != null && !persstring.trim().equals("")) {
			tempFilterValues.put("persstring", persstring);
		}
		if (persstringex != null && persstringex.equals("1")) {
			tempFilterValues.put("persstringex", persstringex);
		}
		String samstring   = request.getParameter("samstring");
		String samstringex = request.getParameter("samstringex");
		if (samstring != null && !samstring.trim().equals("")) {
			tempFilterValues.put("samstring", samstring);
		}
		if (samstringex != null && samstringex.equals("1")) {
			tempFilterValues.put("samstringex", samstringex);
		}
		String aliqstring   = request.getParameter("aliqstring");
		String aliqstringex = request.getParameter("aliqstringex");
		if (aliqstring != null && !aliqstring.trim().equals("")) {
			tempFilterValues.put("aliqstring", aliqstring);
		}
		if (aliqstringex != null && aliqstringex.equals("1")) {
			tempFilterValues.put("aliqstringex", aliqstringex);
		}
		if (valid1 && valid2 && valid3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Emits JavaScript statements against document.fForm that reset each filter control of one
	 * level to its default state. Controls are picked and skipped exactly as in makeGenericHTML,
	 * so every statement names an element that exists.
	 */
	public String makeClearFilter(int type)  throws Exception {
		StringBuffer sb = new StringBuffer();
		String     prefix;
		List       params;
		Iterator   iter;
		TempMetaData metadata;
		// Any type other than 0 or 1 falls back to the l2 prefix and the aliquot metadata.
		if (type == 0) {
			prefix   = "l0";
			params   = mdm.getPersonMetaDataForFilter();
		} else if (type == 1) {
			prefix   = "l1";
			params   = mdm.getSampleMetaDataForFilter();
		} else {
			prefix   = "l2";
			params   = mdm.getAliquotMetaDataForFilter();
		}
		iter     = params.iterator();
		while (iter.hasNext()) {
			metadata = (TempMetaData) iter.next();
			// Entries with position 0 are not on the form, and names whose VocabulName type is 0
			// are not rendered either.
			if (metadata.getPositionInFilter() == 0) continue;
			String key = metadata.getVisibleName();
			int    dtype = VocabulName.getNameType(key);
			if (dtype == 0) continue;
			// Types 11 and 4 are rendered as selects, so clearing selectedIndex leaves nothing
			// chosen.
			if (dtype == 11 || dtype == 4) {
				sb.append("document.fForm.").append(prefix + key).append(".selectedIndex=-1;\r\n");
			} else if (dtype == 1) {
				sb.append("document.fForm.").append(prefix + key).append(".value=\"\";");
				// Index 0 of the "ex" radio pair is the value '0' (prefix match) button in
				// makeGenericHTML.
				sb.append("document.fForm.").append(prefix + key + "ex").append("[0].checked=true;\r\n");
			} else if (dtype == 2 || dtype == 3) {
				// Resets a numeric range to the same state makeGenericHTML gives when no upper
				// bound is stored: the upper box emptied, disabled and coloured, and the "exex"
				// choice at index 1 (exactly).
				sb.append("document.fForm.").append(prefix + key).append(".value=\"\";");
				sb.append("document.fForm.").append(prefix + key + "ex").append(".value=\"\";");
				sb.append("document.fForm.").append(prefix + key + "ex").append(".disabled=true;");
				sb.append("document.fForm.").append(prefix + key + "ex").append(".style.backgroundColor=\"#E5EAF0\";");
				sb.append("document.fForm.").append(prefix + key + "exex").append("[1].checked=true;\r\n");
			} else if (dtype == 6) {
				// Year ranges use the same reset as numeric ranges because their controls share
				// names and layout.
				sb.append("document.fForm.").append(prefix + key).append(".value=\"\";");
				sb.append("document.fForm.").append(prefix + key + "ex").append(".value=\"\";");
				sb.append("document.fForm.").append(prefix + key + "ex").append(".disabled=true;");
				sb.append("document.fForm.").append(prefix + key + "ex").append(".style.backgroundColor=\"#E5EAF0\";");
				sb.append("document.fForm.").append(prefix + key + "exex").append("[1].checked=true;\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the HTML rows of the filter form for the given level.
	 *
	 * @param type int
	 * @return String
	 */
	public String makeGenericHTML(int type)  throws Exception {
		// Every value comes from tempFilterValues, so call setTempFilterValues or
		// checkFilterValues first, or every field renders empty. getFieldId consumes the invalid
		// marks that checkFilterValues left behind.
		StringBuffer sb = new StringBuffer();
		String     prefix;
		List       params;
		Iterator   iter;
		TempMetaData metadata;
		if (type == 0) {
			prefix   = "l0";
			params   = mdm.getPersonMetaDataForFilter();
		} else if (type == 1) {
			prefix   = "l1";
			params   = mdm.getSampleMetaDataForFilter();
		} else {
			prefix   = "l2";
			params   = mdm.getAliquotMetaDataForFilter();
		}
		iter     = params.iterator();
		while (iter.hasNext()) {
			metadata = (TempMetaData) iter.next();
			// These skip rules must match makeClearFilter, or the reset script would address
			// missing elements.
			if (metadata.getPositionInFilter() == 0) continue;
			String key = metadata.getVisibleName();
			int    dtype = VocabulName.getNameType(key);
			if (dtype == 0) continue;
			String value;
			if (dtype == 11 || dtype == 4) {
				// The base class from metadata decides which id/name rows feed the select.
				Class cl = metadata.getBaseClass();
				sb.append("<tr><td width='20%'>")
					.append(metadata.getLongName())
					.append("</td>");
				// getSearchVocabulary writes its own table cell, so only the trailing empty cell
				// is added here.
				sb.append(getSearchVocabulary(cl,prefix+key))
					.append("<td></td></tr>\r\n");
			} else if (dtype == 1) {
				value = getTempFilterValue(prefix + key);
				sb.append("<tr><td width='20%'>")
					.append(metadata.getLongName())
					.append("</td>");
				// The name attribute is left open so the optional value can be inserted before the
				// single closing quote appended below.
				sb.append("<td><input type='text' size='30' name='")
					.append(prefix + key);
				// Values are HTML-escaped because they are user input echoed back into a
				// single-quoted attribute.
				if (value != null) sb.append("' value='").append(escapeHtml(value));
				sb.append("'>&nbsp;");
				sb.append("<input type='radio' name='")
					.append(prefix + key + "ex")
					.append("' value='0'");
				// The prefix button is checked unless an exact-match flag is stored, so a new
				// field defaults to prefix matching.
				if (!getFilterBoolean(prefix + key + "ex"))
					sb.append(" checked");
				sb.append("/>prefix");
				sb.append("<input type='radio' name='")
					.append(prefix + key + "ex")
					.append("' value='1'");
				if (getFilterBoolean(prefix + key + "ex"))
					sb.append(" checked");
				sb.append("/>exactly");
				sb.append("</td><td></td></tr>\r\n");
			} else if (dtype == 2 || dtype == 3) {
				// Numeric ranges use two inputs: the lower bound named key and the upper bound
				// named key+"ex". The "exex" radio pair calls the page's changeMark with the field
				// name and mode.
				sb.append("<tr><td width='20%'>").append(metadata.getLongName()).append("</td>");
				value = getTempFilterValue(prefix + key);
				// getFieldId adds the invalid-value id and title only when checkFilterValues
				// flagged this exact field.
				sb.append("<td><input type='text' size='5' name='")
					.append(prefix + key);
                if (value != null) sb.append("' value='").append(escapeHtml(value));
				sb.append("'").append(getFieldId(prefix + key)).append(">");
                // The upper value decides the mode: a stored upper bound shows interval, while a
                // missing one disables the box and checks exactly. "exex" itself is never stored.
                value = getTempFilterValue(prefix + key + "ex");
				sb.append("&nbsp;<input type='text' size='5' name='")
					.append(prefix + key + "ex'");
                // Stored value present means interval mode, so the upper box stays enabled.
                if (value != null) {
                    sb.append(" value='").append(escapeHtml(value)).append("'");
				} else {
					sb.append(" disabled style='background-color:#E5EAF0;'");
				}
						// Called separately for the "ex" name, so the upper box is flagged only
						// when its own value failed.
						sb.append(getFieldId(prefix + key + "ex")).append(">&nbsp;");
				sb.append("<input type='radio' name='")
					.append(prefix + key + "exex")
					.append("' value='0'");
				// The two checked conditions are complements, so exactly one radio starts
				// selected.
				if (value != null) sb.append(" checked");
				sb.append(" onclick='changeMark(\"").append(prefix+key).append("\",\"0\");'/>interval");
				sb.append("<input type='radio' name='")
					.append(prefix + key + "exex")
					.append("' value='1'");
                if (value == null) sb.append(" checked");
				sb.append(" onclick='changeMark(\"").append(prefix+key).append("\",\"1\");'/>exactly");
				sb.append("</td><td></td></tr>\r\n");
			} else if (dtype == 6) {
				// Year ranges mirror the numeric layout with four-character inputs; checkYear
				// decides which ones were flagged.
				value = getTempFilterValue(prefix + key);
				sb.append("<tr><td width='20%'>")
					.append(metadata.getLongName())
					.append("</td>");
				sb.append("<td><input type='text' maxlength='4' size='4'")
					.append("alt='yyyy(year)' name='")
					.append(prefix + key);
				if (value != null) sb.append("' value='").append(escapeHtml(value));
				sb.append("'").append(getFieldId(prefix + key)).append(">");
				value = getTempFilterValue(prefix + key + "ex");
				sb.append("&nbsp;<input type='text' maxlength='4' size='4'")
					.append("alt='yyyy(year)' name='")
					.append(prefix + key + "ex'");
                if (value != null) {
                    sb.append(" value='").append(escapeHtml(value)).append("'");
				} else {
					sb.append(" disabled style='background-color:#E5EAF0;'");
				}
						sb.append(getFieldId(prefix + key + "ex")).append(">&nbsp;");
				sb.append("<input type='radio' name='")
					.append(prefix + key + "exex")
					.append("' value='0'");
                if (value != null) sb.append(" checked");
                sb.append(" onclick='changeMark(\"").append(prefix+key).append("\",\"0\");'/>interval");
				sb.append("<input type='radio' name='")
					.append(prefix + key + "exex")
					.append("' value='1'");
                if (value == null) sb.append(" checked");
                sb.append(" onclick='changeMark(\"").append(prefix+key).append("\",\"1\");'/>exactly");
				sb.append("</td><td></td></tr>\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Stores the request's filter values for the given level and builds its HQL conditions.
	 *
	 * @param type int
	 * @param request HttpServletRequest
	 * @return String
     */
	private String setTypeFilter(int type, HttpServletRequest request) {
		// Each accepted value is stored in filterValues, and its condition ending in " and " is
		// added to the returned string. Example: an integer field k at level 0 with value "5" and
		// ex "9" yields "myTop.k>='5' and myTop.k<='9' and ".
		StringBuffer sb = new StringBuffer();
		String      prefix = (type == 0) ? "l0" : ((type == 1) ? "l1" : "l2");
		// The alias must match the root or join names used by getPersonString, getSampleString and
		// getAliquotString.
		String      myName = (type == 0) ? "myTop." : ((type == 1) ? "myMiddle." : "myBottom.");
		String      key;
		String      selectedId;
		// Selects send "0" for the empty option, so that value adds no condition.
		for (int i = 1; i<= VocabulName.getIdentificyCount(); i++) {
			key = VocabulName.getFieldNameIVT(i);
			if (mdm.hasField(type, key)) {
				selectedId = request.getParameter(prefix+key);
				if (selectedId != null && !selectedId.equals("0")) {
					filterValues.put(prefix + key, selectedId);
					sb.append(myName).append(key).append("=").append("'").append(escapeHql(selectedId)).append("' and ");
				}
			}
		}
		for (int i = 1; i<= VocabulName.getVocabularyCount(); i++) {
			key = VocabulName.getFieldNameVT(i);
			if (mdm.hasField(type, key)) {
				selectedId = request.getParameter(prefix+key);
				if (selectedId != null && !selectedId.equals("0")) {
					filterValues.put(prefix + key, selectedId);
					sb.append(myName).append(key).append("=").append("'").append(escapeHql(selectedId)).append("' and ");
				}
			}
		}
		// String fields match exactly when ex is "1"; otherwise they use like, adding '%' when the
		// user typed no wildcard. Example: "ab" becomes like 'ab%', while "a_b" stays like 'a_b'.
		for (int i = 1; i<= VocabulName.getStringCount(type); i++) {
			key = VocabulName.getFieldNameST(i);
			if (mdm.hasField(type, key)) {
				String selstring   = request.getParameter(prefix + key);
				String selstringex = request.getParameter(prefix + key + "ex");
				if (selstring != null && !selstring.equals("")) {
					filterValues.put(prefix + key, selstring);
					if (selstringex != null && selstringex.equals("1")) {
						filterValues.put(prefix + key + "ex", selstringex);
						sb.append(myName).append(key).append("=").append("'").append(escapeHql(selstring));
					} else {
						sb.append(myName).append(key).append(" like ").append("'").append(escapeHql(selstring));
						if (selstring.indexOf('%') < 0 && selstring.indexOf('_') < 0)
							sb.append('%');
					}
					sb.append("' and ");
				}
			}
		}
		for (int i = 1; i<= VocabulName.getIntegerCount(type); i++) {
			key = VocabulName.getFieldNameIT(i);
			if (mdm.hasField(type, key)) {
				String value    = request.getParameter(prefix + key);
				String valueex  = request.getParameter(prefix + key + "ex");
				// A lower bound that is blank or fails the check drops the field entirely: nothing
				// is stored and no condition is added.
				if (value != null && !value.trim().equals("") && Util.checkIntegerValue(value)) {
					filterValues.put(prefix + key, value);
					// If an upper bound is sent but fails the check, the lower bound stays stored
					// but no condition is added for the field.
					if (valueex != null && !valueex.trim().equals("")) {
						if (Util.checkIntegerValue(valueex)) {
							filterValues.put(prefix + key + "ex", valueex);
							sb.append(myName).append(key).append(">=").append("'").append(escapeHql(value))
									.append("' and ");
							sb.append(myName).append(key).append("<=").append("'").append(escapeHql(valueex))
									.append("' and ");
						}
					} else {
						// With no upper bound, the value is matched exactly.
						sb.append(myName).append(key).append("=").append("'").append(escapeHql(value))
								.append("' and ");
					}
				}
			}
		}
		for (int i = 1; i<= VocabulName.getFloatCount(type); i++) {
			key = VocabulName.getFieldNameFT(i);
			if (mdm.hasField(type, key)) {
				String value    = request.getParameter(prefix + key);
				String valueex  = request.getParameter(prefix + key + "ex");
				if (value != null && !value.trim().equals("") && Util.checkFloatValue(value)) {
					filterValues.put(prefix + key, value);
					if (valueex != null && !valueex.trim().equals("")) {
						if (Util.checkFloatValue(valueex)) {
							filterValues.put(prefix + key + "ex", valueex);
							sb.append(myName).append(key).append(">=").append("'").append(escapeHql(value))
									.append("' and ");
							sb.append(myName).append(key).append("<=").append("'").append(escapeHql(valueex))
									.append("' and ");
						}
					} else {
						sb.append(myName).append(key).append("=").append("'").append(escapeHql(value))
								.append("' and ");
					}
				}
			}
		}
		// A year range is widened to whole years. Example: "2001" with a blank ex gives
		// k>='2001-01-01' and k<='2001-12-31'.
		for (int i = 1; i<= VocabulName.getDateCount(type); i++) {
			key = VocabulName.getFieldNameDT(i);
			if (mdm.hasField(type, key)) {
				String value    = request.getParameter(prefix + key);
				String valueex  = request.getParameter(prefix + key + "ex");
				if (value != null && !value.trim().equals("") && checkYear(value)) {
					filterValues.put(prefix + key, value);
					if (valueex != null && !valueex.trim().equals("")) {
						// An invalid upper year skips the condition through continue, but the
						// lower year is already stored.
						if (checkYear(valueex)) {
							filterValues.put(prefix + key + "ex", valueex);
						} else continue;
					} else {
						valueex = value;
					}
					sb.append(myName).append(key).append(">=").append("'").append(value)
							.append("-01-01' and ");
					sb.append(myName).append(key).append("<=").append("'").append(valueex)
							.append("-12-31' and ");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Clears and rebuilds the committed filter from the request, then recomputes the three
	 * fragments in top, middle, bottom order. tempFilterValues is left as it was.
	 */
	public void setGenericFilter(HttpServletRequest request) {
		filterValues.clear();
		StringBuffer sb = new StringBuffer();
		String      owgroup;
		String      owuser;
		String      persstring;
		String      persstringex;
		int         j;
		// Boolean(String) is true only for "true" in any case, so a missing or other value turns
		// the level off.
		Boolean relevpers = new Boolean(request.getParameter("relevpers"));
		// The flag is stored only when true, so setGenericString can rebuild it from whether the
		// key is present.
		relevantTop = relevpers.booleanValue();
		if (relevantTop)filterValues.put("relevpers", "true");
		Boolean relevsampl = new Boolean(request.getParameter("relevsampl"));
		relevantMiddle = relevsampl.booleanValue();
		if (relevantMiddle)filterValues.put("relevsampl", "true");
		// 1. Persons part
		owgroup = request.getParameter("ow_group");
		// Empty owner parameters add nothing, matching checkFilterValues.
		if (owgroup != null && !owgroup.equals("")) {
			filterValues.put("ow_group", owgroup);
			sb.append(" (myTop.ownerGroup = '").append(escapeHql(owgroup)).append("') and ");
		}
		owuser = request.getParameter("ow_user");
		if (owuser != null && !owuser.equals("")) {
			filterValues.put("ow_user", owuser);
			sb.append(" (myTop.owner = '").append(escapeHql(owuser)).append("') and ");
		}
		// A visible-name search uses = when the ex flag is "1", and otherwise like with '%' added
		// when no wildcard is present.
		persstring  = request.getParameter("persstring");
		persstringex= request.getParameter("persstringex");
		if (persstring != null && !persstring.trim().equals("")) {
			filterValues.put("persstring", persstring);
			if (persstringex != null && persstringex.equals("1")) {
				filterValues.put("persstringex", persstringex);
				sb.append("(myTop.visibleName = '").append(escapeHql(persstring));
			} else {
				sb.append("(myTop.visibleName like '");
				sb.append(escapeHql(persstring));
				if (persstring.indexOf('%') < 0 && persstring.indexOf('_') < 0)
						sb.append('%');
			}
			sb.append("') and ");
		}
		// Per-level conditions follow the global ones in the same buffer, so they share the one
		// trailing-" and " trim below.
		sb.append(setTypeFilter(0, request));
		// Every piece ends with " and ", which is five characters, so removing the last five
		// leaves a clean conjunction. A buffer left empty becomes null.
		j = sb.length();
		if (j > 5) sb.delete(j-5, j);
		topString = (sb.length() > 0) ? sb.toString() : null;
		// 2. Samples part
		sb = new StringBuffer();
			// The middle level reuses the persstring variables for its own visible-name search.
			persstring  = request.getParameter("samstring");
			persstringex= request.getParameter("samstringex");
			if (persstring != null && !persstring.trim().equals("")) {
				filterValues.put("samstring", persstring);
				if (persstringex != null && persstringex.equals("1")) {
					filterValues.put("samstringex", persstringex);
					sb.append("(myMiddle.visibleName = '").append(escapeHql(persstring));
				} else {
					sb.append("(myMiddle.visibleName like '");
					sb.append(escapeHql(persstring));
					if (persstring.indexOf('%') < 0 && persstring.indexOf('_') < 0)
							sb.append('%');
				}
				sb.append("') and ");
			}

		// The fresh buffer keeps top conditions out of middleString.
		sb.append(setTypeFilter(1, request));
		j = sb.length();
		if (j > 5) sb.delete(j-5, j);
		middleString = (sb.length() > 0) ? sb.toString() : null;
		// 3. Aliquots part
		sb = new StringBuffer();
		// The bottom level follows the same pattern with the aliqstring parameters.
		persstring  = request.getParameter("aliqstring");
		persstringex= request.getParameter("aliqstringex");
				if (persstring != null && !persstring.trim().equals("")) {
					filterValues.put("aliqstring", persstring);
					if (persstringex != null && persstringex.equals("1")) {
						filterValues.put("aliqstringex", persstringex);
						sb.append("(myBottom.visibleName = '").append(escapeHql(persstring));
					} else {
						sb.append("(myBottom.visibleName like '");
						sb.append(escapeHql(persstring));
						if (persstring.indexOf('%') < 0 && persstring.indexOf('_') < 0)
							sb.append('%');
					}
					sb.append("') and ");
				}
		sb.append(setTypeFilter(2, request));
		j = sb.length();
		if (j > 5) sb.delete(j-5, j);
		bottomString = (sb.length() > 0) ? sb.toString() : null;
		// A filter that holds only the relevance flags still counts as non-empty.
		filterNotEmpty = !filterValues.isEmpty();
	}

	/**
	 * Writes each committed entry as key, '\r', value, '\r' in HashMap order. The round trip
	 * through stringToFilter holds only while no key or value contains '\r'.
	 */
	public String filterToString() {
		StringBuffer sb = new StringBuffer();
		Set entries = filterValues.entrySet();
		Iterator fiter = entries.iterator();
		while (fiter.hasNext()) {
			Map.Entry entry =(Map.Entry)fiter.next();
			String key   = (String)entry.getKey();
			String value = (String)entry.getValue();
			sb.append(key).append('\r').append(value).append('\r');
		}
		return sb.toString();
	}

	/**
	 * Mirror of setTypeFilter that reads filterValues instead of the request and writes nothing.
	 * It must build conditions the same way so a restored filter gives the same HQL.
	 */
	private String setTypeString(int type) {
		StringBuffer sb = new StringBuffer();
		String      prefix = (type == 0) ? "l0" : ((type == 1) ? "l1" : "l2");
		String      myName = (type == 0) ? "myTop." : ((type == 1) ? "myMiddle." : "myBottom.");
		String      key;
		String      selectedId;
		// Values reached filterValues through setTypeFilter, but a string passed to stringToFilter
		// can hold anything, so the checks are repeated here.
		for (int i = 1; i<= VocabulName.getIdentificyCount(); i++) {
			key = VocabulName.getFieldNameIVT(i);
			if (mdm.hasField(type, key)) {
				selectedId = filterValues.get(prefix+key);
				if (selectedId != null && !selectedId.equals("0")) {
					sb.append(myName).append(key).append("=").append("'").append(escapeHql(selectedId)).append("' and ");
				}
			}
		}
		for (int i = 1; i<= VocabulName.getVocabularyCount(); i++) {
			key = VocabulName.getFieldNameVT(i);
			if (mdm.hasField(type, key)) {
				selectedId = filterValues.get(prefix+key);
				if (selectedId != null && !selectedId.equals("0")) {
					sb.append(myName).append(key).append("=").append("'").append(escapeHql(selectedId)).append("' and ");
				}
			}
		}
		for (int i = 1; i<= VocabulName.getStringCount(type); i++) {
			key = VocabulName.getFieldNameST(i);
			if (mdm.hasField(type, key)) {
				String selstring   = filterValues.get(prefix + key);
				String selstringex = filterValues.get(prefix + key + "ex");
				if (selstring != null && !selstring.equals("")) {
					if (selstringex != null && selstringex.equals("1")) {
						sb.append(myName).append(key).append("=").append("'").append(escapeHql(selstring));
					} else {
						sb.append(myName).append(key).append(" like ").append("'").append(escapeHql(selstring));
						if (selstring.indexOf('%') < 0 && selstring.indexOf('_') < 0)
							sb.append('%');
					}
					sb.append("' and ");
				}
			}
		}
		for (int i = 1; i<= VocabulName.getIntegerCount(type); i++) {
			key = VocabulName.getFieldNameIT(i);
			if (mdm.hasField(type, key)) {
				String value    = filterValues.get(prefix + key);
				String valueex  = filterValues.get(prefix + key + "ex");
				if (value != null && !value.trim().equals("") && Util.checkIntegerValue(value)) {
					if (valueex != null && !valueex.trim().equals("")) {
						if (Util.checkIntegerValue(valueex)) {
							sb.append(myName).append(key).append(">=").append("'").append(escapeHql(value))
									.append("' and ");
							sb.append(myName).append(key).append("<=").append("'").append(escapeHql(valueex))
									.append("' and ");
						}
					} else {
						sb.append(myName).append(key).append("=").append("'").append(escapeHql(value))
								.append("' and ");
					}
				}
			}
		}
		for (int i = 1; i<= VocabulName.getFloatCount(type); i++) {
			key = VocabulName.getFieldNameFT(i);
			if (mdm.hasField(type, key)) {
				String value    = filterValues.get(prefix + key);
				String valueex  = filterValues.get(prefix + key + "ex");
				if (value != null && !value.trim().equals("") && Util.checkFloatValue(value)) {
					if (valueex != null && !valueex.trim().equals("")) {
						if (Util.checkFloatValue(valueex)) {
							sb.append(myName).append(key).append(">=").append("'").append(escapeHql(value))
									.append("' and ");
							sb.append(myName).append(key).append("<=").append("'").append(escapeHql(valueex))
									.append("' and ");
						}
					} else {
						sb.append(myName).append(key).append("=").append("'").append(escapeHql(value))
								.append("' and ");
					}
				}
			}
		}
		for (int i = 1; i<= VocabulName.getDateCount(type); i++) {
			key = VocabulName.getFieldNameDT(i);
			if (mdm.hasField(type, key)) {
				String value    = filterValues.get(prefix + key);
				String valueex  = filterValues.get(prefix + key + "ex");
				// Same year widening as setTypeFilter; an invalid upper year skips the field.
				if (value != null && !value.trim().equals("") && checkYear(value)) {
					if (valueex != null && !valueex.trim().equals("")) {
						if (!checkYear(valueex)) {
							continue;
						}
					} else {
						valueex = value;
					}
					sb.append(myName).append(key).append(">=").append("'").append(value)
							.append("-01-01' and ");
					sb.append(myName).append(key).append("<=").append("'").append(valueex)
							.append("-12-31' and ");
				}
			}
		}
		return sb.toString();
	}

	/**
		* Method produces Filter string for Hibernate HQL query
	*/
	private void setGenericString() {
		// Rebuilds the fragments and flags from filterValues alone. It is run by stringToFilter
		// after a saved filter is loaded.
		StringBuffer sb = new StringBuffer();
		String      owgroup;
		String      owuser;
		String      persstring;
		String      persstringex;
		int         j;
		// Presence of the key is enough, since setGenericFilter stores it only when true.
		String relevpers = filterValues.get("relevpers");
		relevantTop = (relevpers != null);
		String relevsampl = filterValues.get("relevsampl");
		relevantMiddle = (relevsampl != null);
		// 1. Persons part
		owgroup = filterValues.get("ow_group");
		if (owgroup != null && !owgroup.equals("")) {
			sb.append(" (myTop.ownerGroup = '").append(escapeHql(owgroup)).append("') and ");
		}
		owuser = filterValues.get("ow_user");
		if (owuser != null && !owuser.equals("")) {
			sb.append(" (myTop.owner = '").append(escapeHql(owuser)).append("') and ");
		}
		persstring  = filterValues.get("persstring");
		persstringex= filterValues.get("persstringex");
		if (persstring != null && !persstring.trim().equals("")) {
			if (persstringex != null && persstringex.equals("1")) {
				sb.append("(myTop.visibleName = '").append(escapeHql(persstring));
			} else {
				sb.append("(myTop.visibleName like '");
				sb.append(escapeHql(persstring));
				if (persstring.indexOf('%') < 0 && persstring.indexOf('_') < 0)
							sb.append('%');
			}
			sb.append("') and ");
		}
		// Each level's fragment is assembled and trimmed exactly as in setGenericFilter, so both
		// paths leave the same state.
		sb.append(setTypeString(0));
		j = sb.length();
		if (j > 5) sb.delete(j-5, j);
		topString = (sb.length() > 0) ? sb.toString() : null;
		// 2. Samples part
		sb = new StringBuffer();
			persstring  = filterValues.get("samstring");
			persstringex= filterValues.get("samstringex");
			if (persstring != null && !persstring.trim().equals("")) {
				if (persstringex != null && persstringex.equals("1")) {
					sb.append("(myMiddle.visibleName = '").append(escapeHql(persstring));
				} else {
					sb.append("(myMiddle.visibleName like '");
					sb.append(escapeHql(persstring));
					if (persstring.indexOf('%') < 0 && persstring.indexOf('_') < 0)
							sb.append('%');
				}
				sb.append("') and ");
			}

		sb.append(setTypeString(1));
		j = sb.length();
		if (j > 5) sb.delete(j-5, j);
		middleString = (sb.length() > 0) ? sb.toString() : null;
		// 3. Aliquots part
		sb = new StringBuffer();
		persstring  = filterValues.get("aliqstring");
		persstringex= filterValues.get("aliqstringex");
				if (persstring != null && !persstring.trim().equals("")) {
					if (persstringex != null && persstringex.equals("1")) {
						sb.append("(myBottom.visibleName = '").append(escapeHql(persstring));
					} else {
						sb.append("(myBottom.visibleName like '");
						sb.append(escapeHql(persstring));
						if (persstring.indexOf('%') < 0 && persstring.indexOf('_') < 0)
							sb.append('%');
					}
					sb.append("') and ");
				}
		sb.append(setTypeString(2));
		j = sb.length();
		if (j > 5) sb.delete(j-5, j);
		bottomString = (sb.length() > 0) ? sb.toString() : null;
		// With an empty map every fragment is null and both relevant flags are false.
		filterNotEmpty = !filterValues.isEmpty();
	}

	/**
	 * Parses the key\rvalue\r pairs written by filterToString, then rebuilds the fragments.
	 * Example: "a\r1\rb\r2\r" gives {a=1, b=2}.
	 */
	public void stringToFilter(String filterString) {
		// The previous committed values are dropped even if the string holds no pairs.
		filterValues.clear();
		int from = 0;
		int to   = 0;
		while (true) {
			to  = filterString.indexOf('\r', from);
			// No further separator means no more keys; any text after the last '\r' is ignored.
			if (to < 0) break;
			String key = filterString.substring(from, to);
			from = to+1;
			to   = filterString.indexOf('\r', from);
			// A key with no terminated value is discarded.
			if (to < 0) break;
			String value = filterString.substring(from, to);
			from = to+1;
			// A repeated key keeps its last value.
			filterValues.put(key, value);
		}
		// The three HQL fragments and the relevance flags are rebuilt from the map just loaded.
		setGenericString();
	}
}
