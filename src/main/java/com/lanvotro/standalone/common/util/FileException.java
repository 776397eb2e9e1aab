package com.lanvotro.standalone.common.util;

import java.io.File;

/**
 * An error in the content of a file, with the file where known.
 */
public class FileException extends Exception {
    private final File file;

    public FileException(String message) {
        this(message, (File) null);
    }

    public FileException(String message, File file) {
        super(file == null ? message : message + ": " + file.getPath());
        this.file = file;
    }

    public FileException(String message, Throwable cause) {
        super(message, cause);
        this.file = null;
    }

    /** The file in error, or null. */
    public File getFile() {
        return file;
    }
}
