/*
 * Reads zip archives and gzip-compressed tar archives: the constructor indexes the entry names of
 * one archive so existsFile can look them up, while the static methods either inflate a plain gzip
 * file or copy one named entry out of an archive into a file. Archive type is passed as an int: 1
 * or 2 in the constructor, 2 or anything else in getFile. Each method opens and closes its own
 * streams, so no stream stays open between calls, and IO errors are logged and turned into an
 * empty index or a false result rather than thrown.
 */
package renranix.com;

import com.ice.tar.FastTarStream;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class processes the zipped files
 */
public class ZipProcessor {
    /**
     * Maps each entry name to its 1-based position in the archive; a name seen twice keeps its
     * later position.
     */
    private HashMap<String, Integer> entries = null;

    /**
     * A zipType other than 1 or 2 leaves the index empty, so every existsFile call then returns
     * null.
     */
    public ZipProcessor(File myFile, int zipType) {
        int num = 0;
        entries = new HashMap<String, Integer>();
        // 1 = zip archive, 2 = gzipped tar archive
        if (zipType == 1) {
            ZipInputStream zipinpstr = null;
            ZipEntry entry;
            try {
                zipinpstr = new ZipInputStream(new FileInputStream(myFile));
                if (zipinpstr != null) {
                    while ((entry = zipinpstr.getNextEntry()) != null) {
                        // Pre-increment makes the first entry 1: entries "a.txt" then "dir/b.txt"
                        // map to 1 and 2.
                        entries.put(entry.getName(), new Integer(++num));
                        zipinpstr.closeEntry();
                    }
                    zipinpstr.close();
                }
            }
            catch (IOException ex) {
                // On a read failure the entries found before it stay in the index and the object
                // is still built.
                Util.writeLog("fastInputZipfile", ex.getMessage(), "");
            } finally {
                // myFile is closed on every path
                try {
                    if (zipinpstr != null) zipinpstr.close();
                } catch (IOException ex) {
                }
            }

        }
        else if (zipType == 2) {
            FastTarStream tarinpstr = null;
            FileInputStream fileinpstr = null;
            TarEntry entry;
            try {
                fileinpstr = new FileInputStream(myFile);
                GZIPInputStream gzipinpstr = new GZIPInputStream(fileinpstr);
                tarinpstr = new FastTarStream(gzipinpstr);
                if (tarinpstr != null) {
                    // Tar entries are read in archive order, so positions match the zip branch's
                    // numbering scheme.
                    while ((entry = tarinpstr.getNextEntry()) != null) {
                        entries.put(entry.getName(), new Integer(++num));
                    }
                }  //end if
            } catch (IOException ex) {
                Util.writeLog("fastInputGZipfile", ex.getMessage(), "");
            } finally {
                // myFile is closed on every path
                try {
                    if (fileinpstr != null) fileinpstr.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Returns true only when the whole decompressed stream was written to outputFile; on any
     * exception it logs and returns false, and outputFile may hold partial data.
     */
    public static boolean expandGZipFile(File inputFile, File outputFile) {
        boolean result = false;
        int bufSize = 8192;
        byte[] buffer = new byte[bufSize];
        int len;
        FileInputStream fileinpstr = null;
        FileOutputStream outstr = null;
        try {
            fileinpstr = new FileInputStream(inputFile);
            GZIPInputStream gzipinpstr = new GZIPInputStream(fileinpstr);
            outstr = new FileOutputStream(outputFile);
            // read returns -1 at end of stream, which ends the loop; a 0-byte read writes nothing
            // and continues.
            while ((len = gzipinpstr.read(buffer)) >= 0) {
                outstr.write(buffer, 0, len);
            }

            // Close the file and stream
            gzipinpstr.close();
            outstr.close();
            result = true;
        } catch (Exception ex) {
            Util.writeLog("expandGZipfile", ex.getMessage(), "");
        } finally {
            // the file and stream are closed on every path
            try {
                if (fileinpstr != null) fileinpstr.close();
                if (outstr != null) outstr.close();
            } catch (IOException ex) {
            }
        }
        return (result);
    }

    /**
     * Copies the first entry whose name equals inputFile exactly into outputFile; zipType 2 reads
     * a gzipped tar, any other value reads a zip. Returns false when no entry matches or an IO
     * error is logged, and in the no-match case outputFile is never created.
     */
    public static boolean getFile(File myFile, String inputFile, File outputFile, int zipType) {
        boolean result = false;
        int bufSize = 8192;
        int l;
        byte[] buffer = new byte[bufSize];
        FileOutputStream fos = null;
        if (zipType == 2) {
            TarInputStream inpstr = null;
            FileInputStream fileinpstr = null;
            try {
                fileinpstr = new FileInputStream(myFile);
                inpstr = new TarInputStream(new GZIPInputStream(fileinpstr));
                TarEntry entry;
                while ((entry = inpstr.getNextEntry()) != null) {
                    // Names are compared case-sensitively with full paths, so "dir/x.txt" does not
                    // match "x.txt".
                    if (entry.getName().equals(inputFile)) {
                        fos = new FileOutputStream(outputFile);
                        // The copy loop stops on the first read that returns 0 or -1, which marks
                        // the end of the current entry's data.
                        l = inpstr.read(buffer, 0, bufSize);
                        while (l > 0) {
                            fos.write(buffer, 0, l);
                            l = inpstr.read(buffer, 0, bufSize);
                        } //end while
                        fos.close();  // outputFile should be closed
                        result = true;
                        // Stops at the first match, so a later entry with the same name is never
                        // read.
                        break;
                    }
                }  // end       while
                inpstr.close();   //myFile is closed
            }  catch (IOException e) {
                Util.writeLog("getFile", e.getMessage(), inputFile);
            } finally {
                // myFile and outputFile are closed on every path
                try {
                    if (fileinpstr != null) fileinpstr.close();
                    if (fos != null) fos.close();
                } catch (IOException ex) {
                }
            }
        } else {
            ZipInputStream zipinpstr = null;
            try {
                zipinpstr = new ZipInputStream(new FileInputStream(myFile));
                ZipEntry entry;
                while ((entry = zipinpstr.getNextEntry()) != null) {
                    if (entry.getName().equals(inputFile)) {
                        fos = new FileOutputStream(outputFile);

                        l = zipinpstr.read(buffer, 0, bufSize);
                        while (l > 0) {
                            fos.write(buffer, 0, l);
                            l = zipinpstr.read(buffer, 0, bufSize);
                        } //end while
                        fos.close();  // outputFile should be closed

                        zipinpstr.closeEntry();
                        result = true;
                        break;
                    }
                    else {
                        // Moves the zip stream past a non-matching entry before the next
                        // getNextEntry call.
                        zipinpstr.closeEntry();

                    }
                } // end       while
                zipinpstr.close();   //myFile is closed

            }  catch (IOException e) {
                Util.writeLog("getFile", e.getMessage(), inputFile);
            } finally {
                // myFile and outputFile are closed on every path
                try {
                    if (zipinpstr != null) zipinpstr.close();
                    if (fos != null) fos.close();
                } catch (IOException ex) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the entry's 1-based position, or null when the name is not in the archive, so
     * callers test for null to check existence.
     */
    public Integer existsFile(String fileName) {
         return  entries.get(fileName);
    }

    /**
     * The object keeps only the entries map, so there is nothing for this call to release.
     */
    public void closeFile() {
    }
}
