package com.talrarex.struts.action.plugins;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.struts.action.Action;

/**
 * The configuration of a plugin (named by the table decorator's links).
 */
public class PluginConfigurationAction extends Action {

	/** A user or group (resource) given a right on a plugin. */
	@Getter
	@AllArgsConstructor
	public static class PluginRight {

		private String pluginId;
		private String resource;
		private boolean group;
	}
}
