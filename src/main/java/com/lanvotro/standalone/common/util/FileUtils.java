package com.lanvotro.standalone.common.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.util.ArrayList;

/**
 * File and stream helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** The directory or archive from which a resource was loaded, or null. */
    public static Object getResourceFile(URL url, String resourceName) {
        // Runs inside doPrivileged, so the lookup is checked against this class's permissions
        // rather than every caller on the stack.
        return AccessController.doPrivileged(new UrlFileAction(url, resourceName));
    }

    /** The canonical file, or the absolute file if it cannot be made canonical. */
    public static File canonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // Canonicalizing can fail on I/O. The absolute file still gives a usable path, but
            // ".." and links stay unresolved.
            return file.getAbsoluteFile();
        }
    }

    /** The canonical path, or the absolute path if it cannot be made canonical. */
    public static String canonicalPath(File file) {
        return canonicalFile(file).getPath();
    }

    /** The canonical path of a file name. */
    public static String canonicalPath(String fileName) {
        return canonicalPath(new File(fileName));
    }

    /** True if file is ancestor itself or lies below it. */
    public static boolean isWithin(File ancestor, File file) {
        String root = canonicalPath(ancestor);
        String path = canonicalPath(file);
        if (path.equals(root)) {
            return true;
        }
        // The separator is appended so that "/a/bc" is not taken as lying within "/a/b".
        if (!root.endsWith(File.separator)) {
            root = root + File.separator;
        }
        return path.startsWith(root);
    }

    /** Copies the input to the output until the end of the input. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read blocks until at least one byte arrives or the stream ends, so the loop only stops
        // at the end of the stream.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** Writes a stream to a file and closes the stream. */
    public static void writeStream(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is ignored; if the directory is still missing, FileOutputStream
            // throws.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            copy(in, out);
        } finally {
            // The output is flushed before closing. The input is closed as well, even when opening
            // the file fails.
            closeQuietly(out, true);
            closeQuietly(in, false);
        }
    }

    /** Closes a stream, ignoring errors; flushes output first if asked. */
    public static void closeQuietly(Closeable stream, boolean flush) {
        if (stream == null) {
            return;
        }
        try {
            // Flush errors are swallowed so that close still runs.
            if (flush && stream instanceof OutputStream) {
                ((OutputStream) stream).flush();
            }
        } catch (IOException e) {
            // ignored
        }
        try {
            stream.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /** Reads all bytes of a connection. */
    public static byte[] readBytes(URLConnection connection) throws IOException {
        return readAll(connection.getInputStream());
    }

    /** Reads all bytes of a file. */
    public static byte[] readBytes(File file) throws IOException {
        // The stream is opened before readAll's try block; if opening fails, nothing is left to
        // close.
        return readAll(new FileInputStream(file));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        } finally {
            // The stream is closed whether reading succeeds or fails.
            closeQuietly(in, false);
        }
    }

    /** The files below dir whose names end with suffix. */
    public static File[] findFiles(File dir, final String suffix, boolean recursive) {
        return listFiles(dir, new FileFilter() {
            public boolean accept(File f) {
                return f.getName().endsWith(suffix);
            }
        }, recursive);
    }

    /** The files (not directories) below dir that the filter accepts. */
    public static File[] listFiles(File dir, FileFilter filter, boolean recursive) {
        ArrayList result = new ArrayList();
        collectFiles(dir, filter, recursive, result);
        return (File[]) result.toArray(new File[result.size()]);
    }

    private static void collectFiles(File dir, FileFilter filter, boolean recursive, ArrayList result) {
        // listFiles returns null for a non-directory or on an I/O error, so such a dir adds
        // nothing.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            // Directories are never added to the result, even when the filter would accept them.
            if (files[i].isDirectory()) {
                if (recursive) {
                    collectFiles(files[i], filter, recursive, result);
                }
            } else if (filter.accept(files[i])) {
                result.add(files[i]);
            }
        }
    }

    /** Deletes a file, or a directory with all its contents. */
    public static void deleteRecursively(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
        }
        // A failed delete is ignored, and no status is returned.
        file.delete();
    }
}
