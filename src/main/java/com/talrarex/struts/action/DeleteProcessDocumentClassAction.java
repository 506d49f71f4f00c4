package com.talrarex.struts.action;

import org.apache.struts.action.Action;

/**
 * Deletes a document class from a process type (named by the table decorator's links).
 */
public class DeleteProcessDocumentClassAction extends Action {
}
