/*
 * Round-trips coverage result files through a zip archive. The test writes .acov files with chosen
 * modification times, archives them, and extracts the archive into a directory that already holds
 * another file. It then checks which files exist, what they contain, and their timestamps.
 */
package com.lanvotro.standalone.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import com.lanvotro.standalone.common.util.ZipArchiver;
import com.lanvotro.standalone.coverage.CompiledClasses;

import junit.framework.TestCase;

public class ZipUnzipCoverageTest extends TestCase {

    private File root;

    protected void setUp() throws IOException {
        root = CompiledClasses.tempDir();
    }

    protected void tearDown() {
        CompiledClasses.delete(root);
    }

    /**
     * Creates parent folders as needed, writes the content as UTF-8 and sets the modification
     * time, so each test file can be dated relative to the master file.
     */
    private static File write(File dir, String path, String content, long time) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        f.setLastModified(time);
        return f;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    public void testExportAndImportRoundTrip() throws IOException {
        long now = System.currentTimeMillis();
        File from = new File(root, "from");
        // The master file is 10 s old, A and B$1 are newer, and Stale is 20 s old, older than the
        // master; Stale is expected not to reach the target.
        write(from, "-master-.acov", "", now - 10000);
        write(from, "p/A.acov", "coverage of A", now);
        write(from, "p/q/B$1.acov", "coverage of B$1", now);
        write(from, "p/Stale.acov", "old run", now - 20000);
        File zip = new File(root, "results.zip");
        ZipArchiver archiver = new ZipArchiver(new FileOutputStream(zip));
        ZipUnzipCoverage.writeCoverageArchive(from, archiver);
        archiver.close();

        File to = new File(root, "to");
        // A file already in the target that is not in the archive; with the flags passed below it
        // must be gone after extraction.
        write(to, "p/Old.acov", "not in the zip", now);
        ZipFile zipFile = new ZipFile(zip);
        ZipUnzipCoverage.extractCoverage(to, zipFile, true, false);
        zipFile.close();

        assertEquals("coverage of A", read(new File(to, "p/A.acov")));
        assertEquals("coverage of B$1", read(new File(to, "p/q/B$1.acov")));
        assertTrue(new File(to, "-master-.acov").exists());
        assertFalse(new File(to, "p/Stale.acov").exists());
        assertFalse(new File(to, "p/Old.acov").exists());
        // Extracted A must not end up older than the extracted master file.
        assertTrue(new File(to, "p/A.acov").lastModified() >= new File(to, "-master-.acov").lastModified());
        String[] names = new File(to, "p").list();
        Arrays.sort(names);
        // Only A.acov and the nested q folder remain under p: Old and Stale are gone and B$1 lives
        // one level down.
        assertEquals("[A.acov, q]", Arrays.asList(names).toString());
    }
}
