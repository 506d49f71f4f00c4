/*
 * An immutable JSON view of a plugin. convertFrom copies the plugin's key, version and active
 * flag, and takes the provided references and requirements from its descriptor.
 */
package com.valdador.pwfl.web.support.plugin;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Requirement;

import java.util.List;

import lombok.Value;

/**
 * JSON view of a plugin: its state and dependencies.
 */
@Value
public class PluginInformation {

    private String key;
    private Version version;
    private boolean active;
    private List<Reference> provides;
    private List<Requirement> requires;

    public static PluginInformation convertFrom(Plugin plugin) {
        return new PluginInformation(plugin.getKey(), plugin.getVersion(), plugin.isActive(),
                plugin.getDescriptor().getProvides(), plugin.getDescriptor().getRequires());
    }
}
