package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.PluginDescriptor;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * An installed plugin: its descriptor and whether it is active. Its code is never run.
 */
@Getter
@AllArgsConstructor
public class Plugin {

    private final PluginDescriptor descriptor;
    @Setter
    private boolean active;

    public String getKey() {
        return descriptor.getKey();
    }

    public Version getVersion() {
        return descriptor.getVersion();
    }
}
