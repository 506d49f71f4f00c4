package com.valdador.pwfl.archive.exception;

import lombok.Getter;

/**
 * An index is used in a connection of a document set.
 */
@Getter
public class LinkExistsForIndexException extends RuntimeException {

    private final String linkNames;

    public LinkExistsForIndexException(String linkNames) {
        super(linkNames);
        this.linkNames = linkNames;
    }
}
