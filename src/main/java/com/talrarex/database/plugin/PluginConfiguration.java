/*
 * Read-only holder of a plugin's id, set through its constructor.
 */
package com.talrarex.database.plugin;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An installed plugin.
 */
@Getter
@AllArgsConstructor
public class PluginConfiguration {

	private String id;
}
