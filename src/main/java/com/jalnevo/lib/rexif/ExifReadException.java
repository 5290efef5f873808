package com.jalnevo.lib.rexif;

/**
 * Thrown when a file is not a JPEG with a readable Exif block.
 * It is not an IOException, so callers can tell a bad file from a failed read.
 */
public class ExifReadException extends Exception {

    public ExifReadException(String message) {
        super(message);
    }

    public ExifReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
