package renranix.com;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sims.hibernate.Persistent;

//This class deals with the list of data files attached to a record.

public final class FileString
{
    private String oldContents, newContents;
    private String userFileName, userFilePath, userTypeId, kindOfFile;
    private String newSuffix = null;
    private HashMap typeBook = null;
    private boolean noContent = false;
    private int level;
    private Long sysId;
    // Constructor with system Id(Long) as an argument

    public FileString(int level, String cont, Long sysId) {
	oldContents = cont;
	newContents = cont;
	userFileName = "";
	userFilePath = "";
	userTypeId = "0";
	kindOfFile = "";
	this.level = level;
	this.sysId = sysId;
    }
    // Clear all instance variable.

    public void clearFileString() {
	oldContents = "";
	newContents = "";
	userFileName = "";
	userFilePath = "";
	userTypeId = "0";
	kindOfFile = "";
	noContent = true;
    }
    // Get Long from string of type ID.

    public Long getUserTypeId() {
	// Throws NumberFormatException when the type id read from the request is missing or not
	// numeric.
	return new Long(userTypeId);
    }
    // Get file path entered by user (if it's not "" or null) from user interface.

    public String getUserFilePath() {
	return userFilePath;
    }
    // Get kind of file entered by user from user interface.

    public String getKindOfFile() {
	return kindOfFile;
    }
    //Build the map from type id to type name in "typeBook".

    public void setTypeBook(List types) {
	typeBook = new HashMap();
	// Type id 0 maps to empty text, so the default userTypeId "0" shows nothing; a later type with
	// the same id replaces an earlier one.
	typeBook.put(new Long(0), "");
	if (types != null) {
	    for (Iterator typesIter = types.iterator(); typesIter.hasNext(); ) {
		Persistent type = (Persistent) typesIter.next();
		typeBook.put(type.getId(), type.getVisibleName());
	    }
	}
    }
    // Return string of The next available suffix.

    private String getFreeSuffix() {
	int i = 1;
	int k = 0;
	// Blocks shorter than 5 characters or not starting with a carriage return count as empty, so
	// the first file gets suffix 1.
	if (oldContents == null || oldContents.length() < 5 ||
	    oldContents.charAt(0) != (char) 13) return "1";
	while (i < oldContents.length()) {
	    int j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    String suffix = oldContents.substring(i, j);
	    int l = Util.getInt(suffix);
	    // The next suffix is the highest old suffix plus one: old suffixes 1 and 4 give "5".
	    // Because oldContents still lists files removed in this request, their suffixes are not
	    // reused.
	    if (l > k) k = l;
	    i = j + 1;
	    j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	}
	return String.valueOf(k + 1);
    }
    // Return a new array of the full names of all files in the old contents.

    public String [] getAllFileNames() {
	// Two passes: the first counts complete triples to size the array, the second fills it; an
	// unfinished last triple is dropped by the count.
	int i = 1;
	int k = 0;
	if (oldContents == null || oldContents.length() < 5 ||
	    oldContents.charAt(0) != (char) 13) return null;
	while (i < oldContents.length()) {
	    // count files:
	    int j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    k++;
	}
	String [] names = new String[k]; // names of all files
	k = 0;
	i = 1;
	while (i < oldContents.length()) {
	    int j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    String suffix = oldContents.substring(i, j);
	    i = j + 1;
	    j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    names[k] = getFileName(suffix);
	    i = j + 1;
	    j = oldContents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    k++;
	}
	return names;
    }
    // Return string of file names of deleted files:

    public String [] getDeletedFileNames() {
	int kOld = 0;
	int kNew = 0; // Number of files in old and in new content
	if (oldContents == null || oldContents.length() < 5 ||
	    oldContents.charAt(0) != (char) 13) return null;
	int iOld = 1;
	while (iOld < oldContents.length()) {
	    // count files:
	    int j = oldContents.indexOf((char) 13, iOld);
	    if (j < 0) break;
	    iOld = j + 1;
	    j = oldContents.indexOf((char) 13, iOld);
	    if (j < 0) break;
	    iOld = j + 1;
	    j = oldContents.indexOf((char) 13, iOld);
	    if (j < 0) break;
	    iOld = j + 1;
	    kOld++;
	}
	int iNew = 1;
	String newSuf = null;
	// Unlike the other parsers this loop has no end checks, so newContents must consist of whole
	// triples, as getContents() builds it.
	while (iNew < newContents.length()) {
	    int j = newContents.indexOf((char) 13, iNew);
	    iNew = j + 1;
	    j = newContents.indexOf((char) 13, iNew);
	    iNew = j + 1;
	    j = newContents.indexOf((char) 13, iNew);
	    iNew = j + 1;
	    kNew++;
	}
	// Null means nothing was deleted.
	if (kOld <= kNew) return null; // no file is deleted
	String [] names = new String[kOld - kNew]; // names of all deleted files
	iNew = 1;
	if (iNew < newContents.length()) {
	    int j = newContents.indexOf((char) 13, iNew);
	    newSuf = newContents.substring(iNew, j);
	    iNew = j + 1;
	    j = newContents.indexOf((char) 13, iNew);
	    iNew = j + 1;
	    j = newContents.indexOf((char) 13, iNew);
	    iNew = j + 1;
	}
	int k = 0;
	// Old and new lists are walked together, which assumes the kept files appear in newContents in
	// the same order as in oldContents. Each old suffix that does not match the next kept one is
	// reported as deleted.
	for (iOld = 1; iOld < oldContents.length(); ) {
	    int j = oldContents.indexOf((char) 13, iOld);
	    String suffix = oldContents.substring(iOld, j);
	    iOld = j + 1;
	    if (!suffix.equals(newSuf)) {
		names[k] = getFileName(suffix);
		k++;
	    } else {
		if (iNew < newContents.length()) {
		    j = newContents.indexOf((char) 13, iNew);
		    newSuf = newContents.substring(iNew, j);
		    iNew = j + 1;
		    j = newContents.indexOf((char) 13, iNew);
		    iNew = j + 1;
		    j = newContents.indexOf((char) 13, iNew);
		    iNew = j + 1;
		} else {
		    newSuf = null;
		}
	    }
	    j = oldContents.indexOf((char) 13, iOld);
	    iOld = j + 1;
	    j = oldContents.indexOf((char) 13, iOld);
	    iOld = j + 1;
	}
	return names;
    }
    // Generate HTML code for this file block:

    public String getHTML(Long owner) {
	String ownerStr = (owner == null ? "0" : owner.toString());
	// Field names written here, key, "h"+key, "t"+key and "l"+prefix, with key numbered from 1,
	// are the ones getContents() reads back.
	String prefix = getPrefix(level);
	StringBuffer sb = new StringBuffer();
	int k = 0; // numper of files in the new list
	int i = 1;
	if (newContents != null && newContents.length() > 0 && newContents.charAt(0) == (char) 13) {
	    while (i < newContents.length()) {
		int j = newContents.indexOf((char) 13, i);
		if (j < 0) break;
		String suffix = newContents.substring(i, j);
		i = j + 1;
		j = newContents.indexOf((char) 13, i);
		if (j < 0) break;
		String fileName = newContents.substring(i, j);
		i = j + 1;
		j = newContents.indexOf((char) 13, i);
		if (j < 0) break;
		String typeId = newContents.substring(i, j);
		i = j + 1;
		String key = prefix + String.valueOf(++k);
		sb.append("<span id =\"s").append(key).append("\">");
		// the browser decodes the %-escapes of a javascript: link before it runs it
		sb.append("<a href=\"javascript:checkFB('").append(escapeScript(getFileName(suffix).replace("%", "%25"))).append("','");
		sb.append(escapeScript(fileName.replace("%", "%25"))).append("','").append(ownerStr).append("');\">");
		sb.append(escapeHtml(fileName)).append("</a>");
		// setTypeBook() must be called first; an id missing from typeBook is shown as the text
		// null.
		sb.append("&nbsp; of type: &nbsp;").append((String) typeBook.get(Util.getLong(typeId)));
		sb.append("&nbsp;");
		sb.append("<input type=\"submit\" value=\"Remove\" title=\"remove\"");
		sb.append(" onclick='return deleteFile(\"s").append(key).append("\")' style=\"height:20px;\">");
		sb.append("<input type=\"hidden\" name =\"").append(key);
		sb.append("\" value=\"").append(escapeHtml(fileName)).append("\">");
		sb.append("<input type=\"hidden\" name =\"").append("h").append(key);
		sb.append("\" value=\"").append(escapeHtml(suffix)).append("\">");
		sb.append("<input type=\"hidden\" name =\"").append("t").append(key);
		sb.append("\" value=\"").append(escapeHtml(typeId)).append("\"><br>");
		sb.append("</span>").append("\r\n");
	    }
	}
	sb.append("<input type=\"hidden\" name =\"l").append(prefix).append("\" value=\"").append(String.valueOf(k)).append("\"/>");
	sb.append("<input type=\"hidden\" name =\"f").append(prefix);
	sb.append("\" id=\"f").append(prefix);
	sb.append("\" value=\"").append(escapeHtml(kindOfFile)).append("\"/>");
	sb.append("<input type=\"hidden\" name =\"v").append(prefix);
	sb.append("\" id=\"v").append(prefix);
	sb.append("\" value=\"").append(escapeHtml(userFilePath)).append("\"/>");
	sb.append("<input type=\"text\" size=\"30\" name =\"");
	sb.append(prefix).append("\" id=\"").append(prefix);
	sb.append("\" readonly style=\"background-color:#E5EAF0\"");
	sb.append(" value=\"").append(escapeHtml(userFileName)).append("\"/>");
	return sb.toString();
    }
    // Escape a value for an HTML attribute or text; null is written "null" as before

    private static String escapeHtml(String value) {
	return FilterObject.escapeHtml(String.valueOf(value));
    }
    // Escape a value for a JavaScript string inside an HTML attribute; null as above

    private static String escapeScript(String value) {
	return escapeHtml(String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'"));
    }
    // Given the suffix of a file name, return the full name of the file:

    private String getFileName(String suffix) {
	String prefix = getPrefix(level);
	String ident = (sysId != null ? sysId.toString() : "");
	String extension = ".dat";
	return prefix + "_" + ident + "_" + suffix + extension;
    }
    // Return a new file's name, or null if there is no new file:

    public String getFileName(Long sysId) {
	String prefix = getPrefix(level);
	String extension = ".dat";
	return (userFilePath != null && !userFilePath.equals("") ?
		prefix + "_" + sysId.toString() + "_" + newSuffix + extension
		: null);
    }
    // Return full contents of this file block, as string of file block:

    public String getContents(RequestParser request) {
	String prefix = getPrefix(level);
	// After clearFileString() one call returns an empty block and then resets the flag.
	if (noContent == true) {
	    noContent = false;
	    return "";
	}
	StringBuffer sb = new StringBuffer();
	// generate updated new contents:
	String count = request.getParameter("l" + prefix); // number of files in new list:
	int k = 0; // numper of files in the new list
	// Without the count field up to 10 entries are looked for.
	int l = (count != null ? Util.getInt(count) : 10);
	while (k++ < l) {
	    String key = prefix + String.valueOf(k);
	    String suffix = request.getParameter("h" + key);
	    if (suffix != null) {
		String fileName = request.getParameter(key);
		String typeId = request.getParameter("t" + key);
		sb.append((char) 13).append(suffix).append((char) 13).
		    append(fileName).append((char) 13).append(typeId);
	    }
	}
	// This carriage return ends the kept list and also acts as the leading separator of the new
	// entry below. With every file removed and none added, the block is just this one character.
	sb.append((char) 13); // Insert this just in case that the last file deleted

	// Stored before the upload is appended, so newContents lists only the kept files that
	// getDeletedFileNames() compares against.
	newContents = sb.toString(); // Now newContents contains all the data files already in database with updated new list
	// Get user file info from user interface:
	userFilePath = request.getParameter("v" + prefix);
	userFileName = request.getParameter(prefix);
	userTypeId = request.getParameter("t" + prefix);
	kindOfFile = request.getParameter("f" + prefix);
	// Get and add new file to new list:
	if (userFilePath != null && !userFilePath.equals("")) {
	    newSuffix = getFreeSuffix();
	    sb.append(newSuffix).append((char) 13).append(userFileName);
	    sb.append((char) 13).append(userTypeId).append((char) 13);
	}
	return sb.toString();
    }
    // Return a new file's name for the first file to be added:

    public static String getNewFileName(int level, Long sysId) {
	String prefix = getPrefix(level);
	String extention = ".dat";
	return prefix + '_' + sysId.toString() + "_1" + extention;
    }
    // Return a new file's name, given the numeric suffix:

    public static String getNewFileName(int level, Long sysId, int suffix) {
	String prefix = getPrefix(level);
	String extention = ".dat";
	return prefix + '_' + sysId.toString() + '_' + String.valueOf(suffix) + extention;
    }
    // Return a new file's name for the a file to be imported, given the suffix:

    public static String getNewFileName(int level, Long sysId, String suffix) {
	String prefix = getPrefix(level);
	String extention = ".dat";
	return prefix + '_' + sysId.toString() + '_' + suffix + extention;
    }
    // Return new file-block's contents for the first file to be added:

    public static String getNewContents(String fileName, String typeId) {
	// Suffix 1 here matches the name from getNewFileName(level, sysId).
	return "\r" + "1" + '\r' + fileName + '\r' + typeId + '\r';
    }
    // Return new file-block's contents for a file to be imported:

    public static String getNewContents(String fileName, String typeId, int suffix) {
	// This form has no leading carriage return, so on its own it does not pass the first-character
	// check of the parsers here.
	return String.valueOf(suffix) + '\r' + fileName + '\r' + typeId + '\r';
    }
    // Returns a prefix string based on parameter "level".

    private static String getPrefix(int level) {
	String prefix;
	switch (level) {
	case 0: prefix = "top_data";
	    break;
	case 1: prefix = "middle_data";
	    break;
	// Any level other than 0 or 1 maps to the bottom prefix.
	default: prefix = "bottom_data";
	}
	return prefix;
    }
    // Build an image tag whose title lists the file names of a file block; null if there is none.

    public static String getFileList(int level, String source, Long sysId, Long owner, boolean isPending) {
	String num = null;
	// Here the block must be longer than 5 characters, where the other parsers need only 5.
	if (source == null || source.length() <= 5 ||
	    source.charAt(0) != (char) 13)	return null;
	StringBuffer sb = new StringBuffer();
	sb.append("<img border=\"0\" title=\"");
	int k = 0; // numper of files
	for (int i = 1; i < source.length(); ) {
	    int j = source.indexOf((char) 13, i);
	    if (j < 0) break;
	    // Only the first file's suffix is kept; the click handler is built for a block with one
	    // file.
	    if (k == 0) num = source.substring(i, j);
	    i = j + 1;
	    j = source.indexOf((char) 13, i);
	    if (j < 0) break;
	    if (k++ > 0) sb.append(',');
	    sb.append(escapeHtml(source.substring(i, j)));
	    i = j + 1;
	    j = source.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	}
	// With more than one file the icon gets no click handler, and a pending block shows the
	// hourglass instead.
	if (k > 1) {
	    sb.append("\" src=\"./images/");
	    sb.append("multifiles_a.gif\">");
	} else {
	    if (isPending) {
		sb.append("\" src=\"./images/hourglass_a.gif\">");
	    } else {
		String ownerStr = (owner == null ? "0" : owner.toString());
		sb.append("\" src=\"./images/");
		sb.append("datafiles_a.gif");
		sb.append("\" onmouseover=\"this.src='./images/");
		sb.append("datafiles_b.gif'");
		sb.append("\" onmouseout=\"this.src='./images/");
		sb.append("datafiles_a.gif'");
		sb.append("\" onclick=\"checkFB('").append(getPrefix(level)).append('_').
		    append(sysId.toString()).append('_').append(escapeScript(num)).append('.').append("dat").append("',this.title,'").
		    append(ownerStr).append("');\">");
	    }
	}
	return sb.toString();
    }
    //Return the file names of a file block like: "file1,file2,file3"; return null if there is none.

    public static String getFileList(String source) {
	if (source == null || source.length() <= 5 ||
	    source.charAt(0) != (char) 13)	return null;
	StringBuffer sb = new StringBuffer();
	int k = 0; // numper of files
	for (int i = 1; i < source.length(); ) {
	    int j = source.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    j = source.indexOf((char) 13, i);
	    if (j < 0) break;
	    if (k++ > 0) sb.append(',');
	    // Names are returned unescaped, unlike the HTML form above.
	    sb.append(source.substring(i, j));
	    i = j + 1;
	    j = source.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	}
	return sb.toString();
    }
    // Return a new array of full names of files:

    public static String [] getAllFileNames(int level, String contents, Long sysId) {
	int i = 1;
	int k = 0;
	if (contents == null || contents.length() < 5 ||
	    contents.charAt(0) != (char) 13) return null;
	while (i < contents.length()) {
	    // count files:
	    int j = contents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    j = contents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    j = contents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    k++;
	}
	String [] names = new String[k]; // names of all files
	k = 0;
	i = 1;
	while (i < contents.length()) {
	    int j = contents.indexOf((char) 13, i);
	    if (j < 0) break;
	    String suffix = contents.substring(i, j);
	    i = j + 1;
	    j = contents.indexOf((char) 13, i);
	    if (j < 0) break;
	    names[k] = getNewFileName(level, sysId, suffix);
	    i = j + 1;
	    j = contents.indexOf((char) 13, i);
	    if (j < 0) break;
	    i = j + 1;
	    k++;
	}
	return names;
    }
}
