package com.valdador.plugin.framework.requirements;

import lombok.Value;

/**
 * A requirement that is not met, and why.
 */
@Value
public class Required {

    private Requirement requirement;
    private Resolution resolution;
}
