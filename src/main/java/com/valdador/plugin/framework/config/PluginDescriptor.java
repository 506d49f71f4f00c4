/*
 * Holds what PluginDescriptorReader parses from a jar's plugin.properties; PluginControl matches
 * the provides of active plugins against requires when validating.
 */
package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.List;

import lombok.Value;

/**
 * What a plugin's jar says of it.
 */
@Value
public class PluginDescriptor {

    private String key;
    private Version version;
    /**
     * Empty, not null, when the reader finds no provides line.
     */
    private List<Reference> provides;
    private List<Requirement> requires;
    private List<MenuItem> menu;
}
