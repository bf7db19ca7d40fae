/*
 * Gives servlet code one way to read form fields. For a multipart request the body is parsed once
 * in the constructor into a map; otherwise each lookup goes to the request itself.
 */
package renranix.com;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Reads the form fields of a request, a multipart one through commons-fileupload
 */
public final class RequestParser {
  private HttpServletRequest request;
  /**
   * Null means the request is not multipart. If parsing fails the map stays empty, so every lookup
   * then returns null and never falls back to the request.
   */
  private HashMap<String, String> fields = null;

  public RequestParser(HttpServletRequest request) {
    this.request = request;
    if (ServletFileUpload.isMultipartContent(request)) {
      fields = new HashMap<String, String>();
      try {
        Iterator iter = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).iterator();
        while (iter.hasNext()) {
          FileItem item = (FileItem) iter.next();
          // Only the first value of a repeated field is kept, and file items are skipped.
          if (item.isFormField() && !fields.containsKey(item.getFieldName())) {
            fields.put(item.getFieldName(), item.getString("UTF-8"));
          }
        }
      }
      catch (Exception ex) {
        Util.writeLog("RequestParser", ex.getMessage(), "");
      }
    }
  }

  // Returns the value of the field, null when there is none
  public String getParameter(String name) {
    return (fields != null ? fields.get(name) : request.getParameter(name));
  }
}
