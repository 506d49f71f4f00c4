package com.talrarex.util.documents;

/**
 * Events of a document on which the actions of its class run.
 */
public enum DocumentEventTypes {
	NEW_DOCUMENT_IN_PROCESS, NEW_DOCUMENT_IN_ARCHIVE, DELETE_DOCUMENT_FROM_PROCESS, DELETE_DOCUMENT_FROM_ARCHIVE
}
