package com.lanvotro.standalone.common.util;

import java.io.File;

/**
 * An error in the content of a file, with the file where known.
 */
public class FileException extends Exception {
    public FileException(String message) {
        this(message, (File) null);
    }

    public FileException(String message, File file) {
        super(file == null ? message : message + ": " + file.getPath());
    }

    public FileException(String message, Throwable cause) {
        super(message, cause);
    }
}
