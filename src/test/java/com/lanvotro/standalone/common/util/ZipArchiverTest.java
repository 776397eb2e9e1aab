/*
 * Exercises ZipArchiver and ArchiveBundler against real files in a fresh temporary directory, then
 * reopens each produced zip and compares its entries as one sorted string. setUp reserves a unique
 * name for the directory, write creates parent directories as needed, and tearDown removes the
 * whole tree. Each test writes its own inputs before archiving, so the expected listings depend
 * only on what that test created.
 */
package com.lanvotro.standalone.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

public class ZipArchiverTest extends TestCase {
    private File dir;

    protected void setUp() throws Exception {
        // createTempFile gives a unique name; deleting the file at once frees that name so the
        // first mkdirs in write can create it as a directory.
        dir = File.createTempFile("zip", "");
        dir.delete();
    }

    protected void tearDown() {
        delete(dir);
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion at
        // leaves before the file itself is deleted.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    private File write(String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** Entry names, sorted, each with its text. */
    private static String contents(File zip) throws IOException {
        ZipFile zf = new ZipFile(zip);
        List entries = new ArrayList();
        for (Enumeration e = zf.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            entries.add(entry.getName() + "=" + new String(zf.getInputStream(entry).readAllBytes(), "UTF-8"));
        }
        zf.close();
        Collections.sort(entries);
        return entries.toString();
    }

    public void testZipTreeAndStreamsReadBack() throws IOException {
        File a = write("tree/a.txt", "alpha");
        write("tree/sub/b.txt", "b\u00e9ta");
        File zip = new File(dir, "tree.zip");
        // The expected names are relative to the tree directory, e.g. sub/b.txt rather than
        // tree/sub/b.txt.
        ZipArchiver.zipFile(zip, new File(dir, "tree"), false);
        assertEquals("[a.txt=alpha, sub/b.txt=b\u00e9ta]", contents(zip));

        // Opening a FileOutputStream on the same path truncates it, so this archive fully replaces
        // the one checked above.
        ZipArchiver archiver = new ZipArchiver(new FileOutputStream(zip), 9);
        archiver.addStream("notes/n.txt", new ByteArrayInputStream("note".getBytes()));
        archiver.addFile("copy/a.txt", a);
        // missing.txt is never written; the expected listing has no gone.txt entry and no
        // exception is expected here.
        archiver.addFile("gone.txt", new File(dir, "missing.txt"));
        archiver.close();
        assertEquals("[copy/a.txt=alpha, notes/n.txt=note]", contents(zip));
        try {
            // The base passed is the sub directory, which lies inside tree rather than containing
            // it, so addDirectory is expected to throw with " is not within " in its message.
            new ZipArchiver(new FileOutputStream(zip)).addDirectory(new File(dir, "tree"), a.getParent() + "/sub/");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().indexOf(" is not within ") > 0);
        }
    }

    public void testArchiveBundlerTakesLogsAndCrashFilesButNotLocks() throws IOException {
        write("app/logs/run.log", "log");
        write("app/logs/run.log.lck", "");
        write("hs_err_pid42.log", "crash");
        write("other.log", "no");
        File zip = new File(dir, "bundle.zip");
        new ArchiveBundler(new File(dir, "app"), write("extra.cfg", "cfg"), zip, null, "k=v").writeArchive();
        // Only run.log, the hs_err_pid file, extra.cfg and a generated system.properties holding
        // "k=v" are expected; the .lck file and other.log are left out.
        assertEquals("[extra.cfg=cfg, hs_err_pid42.log=crash, run.log=log, system.properties=k=v]", contents(zip));
        assertTrue(ArchiveBundler.getSystemPropertiesText().indexOf("java.version=" + System.getProperty("java.version")) >= 0);
    }
}
