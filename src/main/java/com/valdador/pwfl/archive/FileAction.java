package com.valdador.pwfl.archive;

/**
 * What a user may do with a file.
 */
public enum FileAction {
    READ, MODIFY, DELETE
}
