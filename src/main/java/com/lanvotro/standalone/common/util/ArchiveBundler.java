package com.lanvotro.standalone.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility to archive files on a given directory path, and include
 * files of a subdirectory and sibling files that match a fixed prefix and suffix.
 */
public class ArchiveBundler {
    private final File rootDir;
    private final ZipArchiver writer;
    private final String content;
    private final File extraFile;
    private List files;

    /**
     * @param rootDir   directory to archive. Matching files in its subdirectory and matching sibling files
     *                  will be included.
     * @param extraFile (optional) file to include if it exists and is readable.
     * @param zipFile   zip file to produce.
     * @param files     (optional) list of files to include.
     * @param content   string content to include at the top level in the zip stream.
     * @throws IOException if the zip file cannot be opened for write.
     */
    public ArchiveBundler(File rootDir, File extraFile, File zipFile, List files, String content) throws IOException {
        assert zipFile != null;
        assert rootDir != null;
        writer = new ZipArchiver(new FileOutputStream(zipFile));
        this.rootDir = rootDir;
        this.extraFile = extraFile;
        this.files = files;
        this.content = content;
    }

    /**
     * Write the entire contents of the zip file out. Closes the file when done. Files that would throw IO exceptions are
     * silently ignored.
     **/
    public void writeArchive() {
        try {
            try {
                writer.addStream(strings[0], new ByteArrayInputStream(content.getBytes()));
            } catch (IOException e) {
                //ignore.
            }
            if (extraFile != null && extraFile.exists() && extraFile.canRead()) {
                addFile(extraFile);
            }
            addNestedFiles();
            if (files != null) {
                for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                    File file = (File) iterator.next();
                    addFile(file);
                }
            }
            addSiblingFiles();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                //ignore.
            }
        }
    }

    private void addSiblingFiles() {
        addMatchingFiles(rootDir.getAbsoluteFile().getParentFile(), new PrefixSuffixFilter(this));
    }

    private void addNestedFiles() {
        if (rootDir.exists() && rootDir.canRead()) {
            addMatchingFiles(new File(rootDir, strings[1]), new SuffixExcludingFilter(this));
        }
    }

    private void addMatchingFiles(File dir, FileFilter fileFilter) {
        File[] matched = dir == null ? null : dir.listFiles(fileFilter);
        if (matched != null && matched.length > 0) {
            for (int i = 0; i < matched.length; i++) {
                File file = matched[i];
                addFile(file);
            }
        }
    }

    private void addFile(File file) {
        try {
            writer.addFile(file.getName(), file);
        } catch (IOException e) {
            //just skip it.
        }
    }

    /**
     * Create a String of system properties ordered alphabetically by key, one line for each.
     *
     * @return a printable string of the current system properties.
     */
    public static String getSystemPropertiesText() {
        Map properties = new TreeMap();
        for (Iterator it = System.getProperties().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            properties.put(entry.getKey(), entry.getValue());
        }
        StringBuffer contents = new StringBuffer();
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            contents.append(entry.getKey().toString());
            contents.append("=");
            contents.append(entry.getValue().toString());
            contents.append(StringHelper.lineSeparator);
        }
        return contents.toString();
    }

    private static String[] strings = new String[]
            {
                    "system.properties",
                    "logs"
            };

    private static char[] xorChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0x1b);
        }
        return chars;
    }

    private static String decodeString(char[] sc) {
        int count = sc.length;
        char[] dc = sc;
        for (int i = 0; i < count; i++) {
            dc[i] = (char) (dc[i] ^ (int) ("E&8Y\u001b".charAt(i % 5)));
        }
        return new String(dc).intern();
    }
}
