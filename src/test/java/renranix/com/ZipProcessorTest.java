/*
 * Builds one zip and one gzip-compressed tar holding the same two entries, then checks
 * ZipProcessor's entry lookup, gzip expansion and extraction against both, with type 1 for zip and
 * type 2 for tar.gz. The second test feeds it a missing name, a plain text file and a truncated
 * zip. It checks the results, that no file handle stays open, and the lines written to sims.log in
 * the temp folder. Both tests share the archives that makeArchives builds once.
 */
package renranix.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

public class ZipProcessorTest {
  private static final String[] NAMES = {"a.txt", "dir/b.bin"};
  /**
   * The second entry starts as zeros and is filled with random bytes in makeArchives.
   */
  private static final byte[][] CONTENTS = {"first file".getBytes(), new byte[20000]};
  private static File dir, zip, tgz;

  @BeforeClass
  public static void makeArchives() throws Exception {
    // Seed 1 gives the same bytes on every run; random data barely compresses, so this entry stays
    // near 20000 bytes in the zip.
    new Random(1).nextBytes(CONTENTS[1]);
    dir = Files.createTempDirectory("zip").toFile();
    zip = new File(dir, "files.zip");
    ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip));
    tgz = new File(dir, "files.tar.gz");
    TarOutputStream tarOut = new TarOutputStream(new GZIPOutputStream(new FileOutputStream(tgz)));
    for (int i = 0; i < NAMES.length; i++) {
      zipOut.putNextEntry(new ZipEntry(NAMES[i]));
      zipOut.write(CONTENTS[i]);
      zipOut.closeEntry();
      TarEntry entry = new TarEntry(NAMES[i]);
      // A tar header carries the size and is written before the data, so the size must be set
      // first.
      entry.setSize(CONTENTS[i].length);
      tarOut.putNextEntry(entry);
      tarOut.write(CONTENTS[i]);
      tarOut.closeEntry();
    }
    // Closing writes the zip's trailing directory and the gzip trailer; without it the archives
    // are incomplete.
    zipOut.close();
    tarOut.close();
  }

  // Counts the handles this process holds open on a file (Linux)
  private static int openHandles(File file) {
    int count = 0;
    // Each entry in /proc/self/fd is a link to a file this process has open; links that can't be
    // read are skipped.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      try {
        if (Files.readSymbolicLink(fd.toPath()).equals(file.toPath())) count++;
      } catch (IOException ex) {
      }
    }
    return count;
  }

  @Test
  public void listsExpandsAndExtracts() throws Exception {
    for (int type = 1; type <= 2; type++) {
      ZipProcessor processor = new ZipProcessor(type == 1 ? zip : tgz, type);
      // existsFile gives the entry's 1-based position in the archive, or null when the name is
      // absent.
      assertEquals(Integer.valueOf(1), processor.existsFile("a.txt"));
      assertEquals(Integer.valueOf(2), processor.existsFile("dir/b.bin"));
      assertNull(processor.existsFile("c.txt"));
    }
    assertEquals(0, openHandles(tgz));
    File tar = new File(dir, "files.tar");
    assertTrue(ZipProcessor.expandGZipFile(tgz, tar));
    // ISO-8859-1 maps every byte to one char, so the binary tar decodes losslessly and the text of
    // a.txt can be searched.
    assertTrue(new String(Files.readAllBytes(tar.toPath()), "ISO-8859-1").contains("first file"));
    for (int i = 0; i < NAMES.length; i++) {
      File out = new File(dir, "out" + i);
      // The same output file is reused, and each call overwrites it.
      assertTrue(ZipProcessor.getFile(zip, NAMES[i], out, 1));
      assertArrayEquals(CONTENTS[i], Files.readAllBytes(out.toPath()));
      assertTrue(ZipProcessor.getFile(tgz, NAMES[i], out, 2));
      assertArrayEquals(CONTENTS[i], Files.readAllBytes(out.toPath()));
    }
  }

  @Test
  public void handlesMissingEntriesAndDamagedArchives() throws Exception {
    File out = new File(dir, "missing");
    assertFalse(ZipProcessor.getFile(zip, "c.txt", out, 1));
    assertFalse(ZipProcessor.getFile(tgz, "c.txt", out, 2));
    // A failed extraction leaves no output file behind.
    assertFalse(out.exists());

    File text = new File(dir, "plain.txt");
    Files.write(text.toPath(), "not an archive".getBytes());
    // The log is pointed at the temp folder so the messages can be read back from sims.log below.
    Util.initializeLog(dir);
    assertNull(new ZipProcessor(text, 1).existsFile("plain.txt"));
    assertNull(new ZipProcessor(text, 2).existsFile("plain.txt"));
    assertEquals(0, openHandles(text));
    assertFalse(ZipProcessor.expandGZipFile(text, out));
    assertFalse(ZipProcessor.getFile(text, "plain.txt", out, 2));
    assertEquals(0, openHandles(text));
    File cut = new File(dir, "cut.zip");
    // Cutting at 10000 bytes keeps the small a.txt entry whole but ends inside the data of
    // dir/b.bin.
    Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 10000));
    assertEquals(Integer.valueOf(1), new ZipProcessor(cut, 1).existsFile("a.txt"));
    assertFalse(ZipProcessor.getFile(cut, "dir/b.bin", out, 1));
    assertEquals(0, openHandles(cut) + openHandles(out));
    String log = new String(Files.readAllBytes(new File(dir, "sims.log").toPath()));
    // Log fields are tab-separated: the method, the exception message, then the entry name when
    // there is one.
    assertTrue(log, log.contains("\tfastInputGZipfile\tNot in GZIP format"));
    assertTrue(log, log.contains("\texpandGZipfile\tNot in GZIP format"));
    assertTrue(log, log.contains("\tgetFile\tNot in GZIP format\tplain.txt"));
    assertTrue(log, log.contains("\tgetFile\tUnexpected end of ZLIB input stream\tdir/b.bin"));
  }
}
