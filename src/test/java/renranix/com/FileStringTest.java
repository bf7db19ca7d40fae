/*
 * Exercises the parsing, updating and drawing of a block of file entries, each entry being a
 * number, a file name and a type id set off by carriage returns. A form that keeps one entry,
 * drops another and adds an upload is posted once as plain parameters and once as a multipart
 * body, and both must give the same block, file names and kind of file. Further cases check the
 * escaping of odd names and the static helpers for names, lists and icons.
 */
package renranix.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static renranix.com.TestApp.request;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import sims.hibernate.DataType;

public class FileStringTest {
  /**
   * Holds two entries: number 1, a.txt of type 5, and number 2, b.txt of type 6.
   */
  private static final String BLOCK = "\r1\ra.txt\r5\r2\rb.txt\r6\r";
  // the form that keeps b.txt, drops a.txt and adds new.txt
  private static final String[] FORM = {"ltop_data", "2", "htop_data2", "2", "top_data2", "b.txt", "ttop_data2", "6",
          "vtop_data", "C:\\new.txt", "top_data", "new.txt", "ttop_data", "5", "ftop_data", "txt"};

  private static DataType type(long id, String name) {
    DataType type = new DataType();
    type.setId(Long.valueOf(id));
    type.setVisibleName(name);
    return type;
  }

  // Updates the block with the posted form and checks the result
  private static void checkUpdate(HttpServletRequest request) {
    FileString block = new FileString(0, BLOCK, Long.valueOf(7));
    // Entry 2 is kept as posted and the upload is numbered 3, one above it. A stored name is the
    // level's prefix, the record id and the entry number, so 7 and 3 give top_data_7_3.dat, and
    // the dropped entry 1 gives top_data_7_1.dat.
    assertEquals("\r2\rb.txt\r6\r3\rnew.txt\r5\r", block.getContents(new RequestParser(request)));
    assertEquals("top_data_7_3.dat", block.getFileName(Long.valueOf(7)));
    assertArrayEquals(new String[] {"top_data_7_1.dat"}, block.getDeletedFileNames());
    assertEquals("txt", block.getKindOfFile());
  }

  @Test
  public void drawsAndUpdatesABlockFromAPostedForm() {
    FileString block = new FileString(0, BLOCK, Long.valueOf(7));
    block.setTypeBook(Arrays.asList(type(5, "Raw"), type(6, "Table")));
    // Type ids 5 and 6 show as Raw and Table through the type book, and each kept entry gets
    // hidden fields carrying its number and type.
    String html = block.getHTML(null);
    assertTrue(html, html.contains("checkFB('top_data_7_1.dat','a.txt','0');\">a.txt</a>&nbsp; of type: &nbsp;Raw"));
    assertTrue(html, html.contains(">b.txt</a>&nbsp; of type: &nbsp;Table"));
    assertTrue(html, html.contains("<input type=\"hidden\" name =\"htop_data2\" value=\"2\">"));
    assertTrue(html, html.contains("<input type=\"hidden\" name =\"ttop_data2\" value=\"6\">"));
    assertTrue(html, html.contains("<input type=\"hidden\" name =\"ltop_data\" value=\"2\"/>"));
    checkUpdate(request(FORM));

    // names with quotes, markup and percent signs stay inside their strings and attributes
    block = new FileString(0, "\r1\ra'%\"<b>.txt\r5\r", Long.valueOf(7));
    block.setTypeBook(null);
    // The posted number, type and kind each carry a quote, so the assertions below see them
    // escaped in the hidden fields and in the file name that the number 1' builds.
    block.getContents(new RequestParser(request("ltop_data", "1", "htop_data1", "1'", "top_data1", "a'%\"<b>.txt",
            "ttop_data1", "5\"", "vtop_data", "C:\\n'.txt", "top_data", "n\"<i>.txt", "ftop_data", "t\"")));
    html = block.getHTML(null);
    // Inside the checkFB script string the quote is written as an entity behind a backslash and
    // the percent sign as %25, while the link text keeps the percent sign as it is.
    assertTrue(html, html.contains("checkFB('top_data_7_1\\&#39;.dat','a\\&#39;%25&quot;&lt;b&gt;.txt','0');\">"
            + "a&#39;%&quot;&lt;b&gt;.txt</a>"));
    assertTrue(html, html.contains("name =\"top_data1\" value=\"a&#39;%&quot;&lt;b&gt;.txt\">"));
    assertTrue(html, html.contains("name =\"htop_data1\" value=\"1&#39;\">"));
    assertTrue(html, html.contains("name =\"ttop_data1\" value=\"5&quot;\"><br>"));
    assertTrue(html, html.contains("id=\"ftop_data\" value=\"t&quot;\"/>"));
    assertTrue(html, html.contains("id=\"vtop_data\" value=\"C:\\n&#39;.txt\"/>"));
    assertTrue(html, html.endsWith(" value=\"n&quot;&lt;i&gt;.txt\"/>"));
    String single = FileString.getFileList(0, "\r1'\ra'\"<b>.txt\r5\r", Long.valueOf(7), null, false);
    assertTrue(single, single.startsWith("<img border=\"0\" title=\"a&#39;&quot;&lt;b&gt;.txt\" src="));
    assertTrue(single, single.endsWith("checkFB('top_data_7_1\\&#39;.dat',this.title,'0');\">"));
  }

  @Test
  public void readsAMultipartForm() throws Exception {
    StringBuffer body = new StringBuffer();
    for (int i = 0; i < FORM.length; i += 2) {
      body.append("--xyz\r\nContent-Disposition: form-data; name=\"").append(FORM[i]).append("\"\r\n\r\n")
          .append(FORM[i + 1]).append("\r\n");
    }
    // The file part comes last, under the same name top_data as the plain field, with the file
    // name new.txt.
    body.append("--xyz\r\nContent-Disposition: form-data; name=\"top_data\"; filename=\"new.txt\"\r\n")
        .append("Content-Type: text/plain\r\n\r\nfile contents\r\n--xyz--\r\n");
    ByteArrayInputStream input = new ByteArrayInputStream(body.toString().getBytes("UTF-8"));
    HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getMethod()).thenReturn("POST");
    when(request.getContentType()).thenReturn("multipart/form-data; boundary=xyz");
    // ByteArrayInputStream.available gives the bytes left, which before any read is the whole body
    // length; later it tells isFinished when the body is used up.
    when(request.getContentLength()).thenReturn(input.available());
    when(request.getInputStream()).thenReturn(new ServletInputStream() {
      public int read() {
        return input.read();
      }

      public boolean isFinished() {
        return input.available() == 0;
      }

      public boolean isReady() {
        return true;
      }

      public void setReadListener(ReadListener listener) {
      }
    });
    // The same expectations as for the plain form show that both kinds of request yield the same
    // values.
    checkUpdate(request);
  }

  @Test
  public void parsesBlocks() {
    // Level 1 uses the prefix middle_data; an empty block has no file names, giving null rather
    // than an empty array, and its first upload is numbered 1.
    FileString empty = new FileString(1, "", Long.valueOf(3));
    assertNull(empty.getAllFileNames());
    assertEquals("\r1\rx.txt\r5\r", empty.getContents(new RequestParser(request("vmiddle_data", "x.txt",
            "middle_data", "x.txt", "tmiddle_data", "5"))));
    assertEquals("middle_data_3_1.dat", empty.getFileName(Long.valueOf(3)));

    FileString kept = new FileString(2, BLOCK, Long.valueOf(4));
    // Both entries are posted back unchanged, so nothing is deleted and, with no upload, there is
    // no new file name.
    kept.getContents(new RequestParser(request("lbottom_data", "2", "hbottom_data1", "1", "bottom_data1", "a.txt",
            "tbottom_data1", "5", "hbottom_data2", "2", "bottom_data2", "b.txt", "tbottom_data2", "6")));
    assertNull(kept.getDeletedFileNames());
    assertNull(kept.getFileName(Long.valueOf(4)));
    assertArrayEquals(new String[] {"bottom_data_4_1.dat", "bottom_data_4_2.dat"}, kept.getAllFileNames());
    kept.clearFileString();
    assertEquals("", kept.getContents(new RequestParser(request())));

    assertArrayEquals(new String[] {"middle_data_9_1.dat", "middle_data_9_2.dat"}, FileString.getAllFileNames(1, BLOCK, Long.valueOf(9)));
    assertEquals("\r1\rc.txt\r5\r", FileString.getNewContents("c.txt", "5"));
    assertEquals("a.txt,b.txt", FileString.getFileList(BLOCK));
    String single = FileString.getFileList(0, FileString.getNewContents("c.txt", "5"), Long.valueOf(7), null, false);
    assertTrue(single, single.startsWith("<img border=\"0\" title=\"c.txt\" src=\"./images/datafiles_a.gif\""));
    assertTrue(single, single.endsWith("onclick=\"checkFB('top_data_7_1.dat',this.title,'0');\">"));
    // Two files draw a multi-file icon whose title lists the names, with no link. A single file
    // gets a link to checkFB, the true flag draws the hourglass icon instead, and an empty block
    // draws nothing.
    assertEquals("<img border=\"0\" title=\"a.txt,b.txt\" src=\"./images/multifiles_a.gif\">",
            FileString.getFileList(0, BLOCK, Long.valueOf(7), null, false));
    assertEquals("<img border=\"0\" title=\"c.txt\" src=\"./images/hourglass_a.gif\">",
            FileString.getFileList(0, FileString.getNewContents("c.txt", "5"), Long.valueOf(7), null, true));
    assertNull(FileString.getFileList(0, "", Long.valueOf(7), null, false));
  }
}
