package com.talrarex.struts.action;

import org.apache.struts.action.Action;

/**
 * Deletes a protection of a document class (named by the table decorator's links).
 */
public class DeleteDocClassProtectionAction extends Action {
}
