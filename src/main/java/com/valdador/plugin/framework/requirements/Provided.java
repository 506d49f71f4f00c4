package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Plugin;

import lombok.Value;

/**
 * A requirement of another active plugin that this plugin meets and the operation would leave unmet.
 */
@Value
public class Provided {

    private Plugin plugin;
    private Required required;
}
