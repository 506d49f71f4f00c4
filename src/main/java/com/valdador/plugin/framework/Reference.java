package com.valdador.plugin.framework;

import lombok.Value;

/**
 * An id at a version: what a plugin provides.
 */
@Value
public class Reference {

    private String id;
    private Version version;

    public static Reference of(Plugin plugin) {
        return new Reference(plugin.getKey(), plugin.getVersion());
    }
}
