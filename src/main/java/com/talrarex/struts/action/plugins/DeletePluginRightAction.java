package com.talrarex.struts.action.plugins;

import org.apache.struts.action.Action;

/**
 * Deletes a right on a plugin (named by the table decorator's links).
 */
public class DeletePluginRightAction extends Action {
}
