package com.talrarex.util.documents.handlers;

/**
 * What a document class action does.
 */
public enum DocumentHandlerTypes {
	REWRITE_IDX_FROM_DOC_TO_PROCESS
}
