package com.valdador.pwfl.archive.exception;

/**
 * A file is larger than its document class allows.
 */
public class FileSizeLimitExceededException extends Exception {

    public FileSizeLimitExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
