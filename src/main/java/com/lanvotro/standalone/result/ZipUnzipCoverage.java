/*
 * Packs per-class coverage files from a directory into an archive and unpacks such an archive back
 * into a coverage directory. writeCoverageArchive stores the master file as its own entry and
 * nests the qualifying .acov files in a temporary inner zip stored under coverage.zip.
 * extractCoverage reverses this: it writes the master file and passes the inner zip to
 * readCoverageStream. In test-coverage mode, entries are copied as raw files and older files
 * missing from the archive are deleted. Otherwise each entry is parsed and merged into the class
 * coverage already on disk. The static processedCount is reset by readCoverageStream and read by
 * main.
 */
package com.lanvotro.standalone.result;

import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.util.FileUtils;
import com.lanvotro.standalone.common.util.ThrowableUtils;
import com.lanvotro.standalone.common.util.ZipArchiver;
import com.lanvotro.standalone.coverage.ClassCoverage;
import com.lanvotro.standalone.coverage.CoverageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUnzipCoverage {
    /**
     * Count of entries handled by the last readCoverageStream call; it is static, so concurrent
     * extractions would share and overwrite it.
     */
    private static int processedCount;

    private static final String coverageEntryName = "coverage.zip";

    private static String[] stringTable = new String[] { 
        "-master-.acov", ".acov", "coverage",
        ".zip", "coverage", " coverage files in ",
        "Extracted ", " s"};

    /**
     * isAnythingAdded keeps the outer archive from getting an empty coverage.zip entry when
     * neither the master file nor any class file qualifies.
     */
    public static void writeCoverageArchive(File dir, ZipArchiver zipArchiver) throws IOException {
        boolean isAnythingAdded = false;

        File file = new File(dir, stringTable[0]);
        if (file.exists()) {
            isAnythingAdded = true;
            zipArchiver.addFile(stringTable[0], file);
        }
        File tempZip = File.createTempFile(stringTable[2], stringTable[3]);
        tempZip.deleteOnExit();

        ZipArchiver classCoverageArchiver = new ZipArchiver(new FileOutputStream(tempZip), 0);
        try {
            File[] coverage = FileUtils.findFiles(dir, stringTable[1], true);
            String dirName = dir.getCanonicalPath();
            // File.lastModified returns 0 for a missing file, so without a master file every .acov
            // file passes the time filter below.
            long testCoverageTime = file.lastModified();

            for (int i = 0; i < coverage.length; i++) {
                File coverageFile = coverage[i];

                // Only files written at or after the master file qualify. extractCoverage stamps
                // extracted files 100 ms after the master, so they pass again on the next
                // archiving.
                if (coverageFile.lastModified() >= testCoverageTime && !coverageFile.getName().equals(stringTable[0])) {
                    isAnythingAdded = true;
                    classCoverageArchiver.addFile(coverageFile, dirName);
                }
            }

            if (isAnythingAdded) {
                // The inner archive has to be closed before it is copied into the outer one, so
                // that the temporary zip is complete on disk.
                classCoverageArchiver.close();
                zipArchiver.addFile(coverageEntryName, tempZip);
            }
        } finally {
            classCoverageArchiver.close();
        }

        tempZip.delete();
    }

    /**
     * With extractTestCoverage false, testCoverageTime stays -1 and readCoverageStream merges
     * entries instead of copying files. With unzipAll true, the master file is deleted instead of
     * extracted.
     */
    public static void extractCoverage(File coverageDir, ZipFile zipFile, boolean extractTestCoverage,
            boolean unzipAll) throws IOException {
        long testCoverageTime = -1;

        // extract testcoverage
        if (extractTestCoverage) {
            // The time is set even when the archive has no master entry, so readCoverageStream
            // still takes the raw-copy path.
            testCoverageTime = System.currentTimeMillis();
            File testCoverageFile = new File(coverageDir, stringTable[0]);
            ZipEntry testCoverageEntry = zipFile.getEntry(stringTable[0]);
            if (testCoverageEntry != null && !unzipAll) {
                FileUtils.writeStream(zipFile.getInputStream(testCoverageEntry), testCoverageFile);
                // The master file gets exactly testCoverageTime, and the class files get
                // testCoverageTime + 100, which keeps them newer than the master for the filter in
                // writeCoverageArchive.
                testCoverageFile.setLastModified(testCoverageTime);
            } else {
                testCoverageFile.delete();
            }
        }

        // normal coverage
        ZipEntry coverageEntry = zipFile.getEntry(coverageEntryName);
        if (coverageEntry != null) {

            InputStream entryIn = zipFile.getInputStream(coverageEntry);
            if (entryIn != null) {
                readCoverageStream(entryIn, coverageDir, testCoverageTime);
            }
            entryIn.close();
        }
    }

    /**
     * testCoverageTime > 0 selects raw extraction with cleanup of stale files; any other value
     * selects parse-and-merge through writeClassCoverage.
     */
    private static void readCoverageStream(InputStream in, File coverageDir, long testCoverageTime) {
        // Maps absolute path to File for each .acov file present before extraction; each extracted
        // entry removes its key, and whatever remains is deleted at the end.
        Map classesNotReported = new HashMap();
        if (testCoverageTime > 0) {
            collectExistingFiles(coverageDir, classesNotReported);
        }

        ZipInputStream zipIn = new ZipInputStream(in);
        processedCount = 0;
        try {
            ZipEntry classCoverageEntry = zipIn.getNextEntry();

            while (classCoverageEntry != null) {
                // For example, the entry "/com/x/Foo$1.acov" gives classPath "com/x/Foo$1.acov"
                // and, after the ".acov" suffix is cut and separators become dots, className
                // "com.x.Foo$1".
                String classPath = classCoverageEntry.getName().substring(1); // chop
                // leading
                // slash
                String className = classPath.substring(0, classPath.length() - stringTable[1].length())
                        .replace('/', '.').replace('\\', '.');

                File entryFile = new File(coverageDir, classPath);

                // An IOException on one entry is logged and the loop moves on to the next entry,
                // so one bad entry does not abandon the archive.
                try {
                    if (testCoverageTime > 0) {
                        // Canonical-path check on the resolved target; an entry whose name climbs
                        // out of coverageDir is refused before anything is written.
                        if (!isWithinDirectory(coverageDir, entryFile)) {
                            throw new IOException("Entry outside coverage directory: " + classCoverageEntry.getName());
                        }
                        extractEntry(classesNotReported, zipIn, entryFile);
                        if (entryFile.exists()) {
                            // Stamped 100 ms past the extraction time so the file compares newer
                            // than the master file.
                            entryFile.setLastModified(testCoverageTime + 100);
                        }
                        processedCount++;

                    } else {
                        writeClassCoverage(coverageDir, zipIn, className);
                    }
                } catch (IOException e) {
                    logger().warning(ThrowableUtils.toStackTraceString(e));
                }
                zipIn.closeEntry();
                classCoverageEntry = zipIn.getNextEntry();
            }
        } catch (Exception e) {
            logger().warning(ThrowableUtils.toStackTraceString(e));
            return; // the archive was not read to its end: delete no remnants
        } finally {
            try {
                zipIn.close();
            } catch (IOException e2) {
                // ignore
            }
            FileUtils.closeQuietly(in, true);
        }

        // delete all remnant coverage files, i.e. those
        // not extracted
        // in this session
        if (testCoverageTime > 0 && classesNotReported.size() > 0) {

            for (Iterator it = classesNotReported.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                File fileToDelete = (File) entry.getValue();
                fileToDelete.delete();
            }
        }
    }

    /**
     * Accepts a class when includedClassSet is null or contains it. Otherwise the class is
     * rejected, unless excludedClassSet holds its outer-class prefix up to and including the first
     * '$'. For example, "a.B$C" with "a.B$" in excludedClassSet is accepted. index > 0 skips names
     * that start with '$'.
     */
    public static boolean matchesFilter(String className, Set includedClassSet, Set excludedClassSet) {
        boolean include = true;
        if (includedClassSet != null && !includedClassSet.contains(className)) {
            include = false;

            if (excludedClassSet != null) {
                int index = className.indexOf('$');
                if (index > 0 && excludedClassSet.contains(className.substring(0, index + 1))) {
                    include = true;
                }
            }
        }
        return include;
    }

    /**
     * A failure to load existing coverage leaves coverage null, so the data just read is written
     * on its own instead of merged. processedCount rises only when read and write both succeed.
     */
    private static void writeClassCoverage(File coverageDir, ZipInputStream zipIn, String className) {
        ClassCoverage coverage = null;
        try {
            coverage = CoverageManager.getCoverage(className, coverageDir, true);
        } catch (Throwable e) {
            logger().warning(ThrowableUtils.toStackTraceString(e));
        }

        try {
            ClassCoverage classCoverage = new ClassCoverage(className, coverageDir);
            // Reads the class data straight from the current zip entry.
            classCoverage.read(new DataInputStream(new BufferedInputStream(zipIn)));
            if (coverage == null) {
                classCoverage.write();
            } else {
                coverage.merge(classCoverage);
                coverage.write();
            }
            processedCount++;

        } catch (Throwable e) {
            logger().warning(ThrowableUtils.toStackTraceString(e));
        }
    }

    /**
     * The map key is the absolute path, the same form collectExistingFiles uses, so the removal
     * only matches when both sides build the path the same way.
     */
    private static void extractEntry(Map classesNotReported, ZipInputStream zipIn, File entryFile) throws FileNotFoundException,
            IOException {
        // Creates missing package directories under coverageDir before the file is opened.
        entryFile.getParentFile().mkdirs();

        BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(entryFile));
        try {
            fileOut.write(readEntryBytes(zipIn));
        } finally {
            FileUtils.closeQuietly(fileOut, true);
        }
        // Removed only after a successful write; if writing fails, the path stays in the map and
        // the file is deleted in the cleanup pass.
        classesNotReported.remove(entryFile.getAbsolutePath());
    }

    /**
     * The trailing separator keeps a sibling such as "/cov2/x" from passing as inside "/cov"; with
     * it, the prefix is "/cov/".
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private static void collectExistingFiles(File coverageDir, Map classesNotReported) {
        // The master file is left out so that the cleanup pass never deletes it.
        File[] existingFiles = FileUtils.findFiles(coverageDir, stringTable[1], true);
        for (int i = 0; i < existingFiles.length; i++) {
            File f = existingFiles[i];
            if (!f.getName().equals(stringTable[0])) {
                classesNotReported.put(f.getAbsolutePath(), f);
            }
        }
    }

    /**
     * Buffers the whole current entry in memory; 10240 is only the starting capacity and the
     * buffer grows as needed.
     */
    private static byte[] readEntryBytes(ZipInputStream zipIn) throws IOException {

        ByteArrayOutputStream stream = new ByteArrayOutputStream(10240);
        FileUtils.copy(zipIn, stream);
        stream.close();
        return stream.toByteArray();
    }

    private static Logger logger() {
        return LoggingConfig.getLogger(stringTable[4]);
    }

    /**
     * args[0] is the coverage directory and args[1] the archive; it extracts in test-coverage mode
     * and prints the entry count and the elapsed seconds as a float.
     */
    public static void main(String[] args) throws ZipException, IOException {
        File coverageDir = new File(args[0]);
        CoverageManager.setCoverageDir(coverageDir);
        long start = System.currentTimeMillis();
        extractCoverage(coverageDir, new ZipFile(new File(args[1])), true, false);
        System.out.println(stringTable[6] + processedCount + stringTable[5]
                + (System.currentTimeMillis() - start)/1000.f + stringTable[7]);
    }

    private static char[] toXorChars(String s) {
        char[] value = s.toCharArray();
        if (value.length < 2) {
            value[0] ^= 3;
        }
        return value;
    }

    private static String fromXorChars(char[] s) {
        for (int i = 0, length = s.length; i < length; i += 1) {
            char ch = s[i];
            switch (i % 5) {
            case 0:
                ch ^= (char) 052;
                break;
            case 1:
                ch ^= (char) 0142;
                break;
            case 2:
                ch ^= (char) 0147;
                break;
            case 3:
                ch ^= (char) 075;
                break;
            default:
                ch ^= (char) 3;
                break;
            }
            s[i] = ch;
        }
        return new String(s).intern();
    }
}
