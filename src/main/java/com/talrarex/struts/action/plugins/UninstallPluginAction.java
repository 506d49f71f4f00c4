package com.talrarex.struts.action.plugins;

import org.apache.struts.action.Action;

/**
 * Uninstalls a plugin (named by the table decorator's links).
 */
public class UninstallPluginAction extends Action {
}
