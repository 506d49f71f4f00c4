package com.valdador.plugin.framework.requirements;

/**
 * Why a requirement is not met: no active plugin provides its id, or only older versions of it.
 */
public enum Resolution {
    MISSING,
    OLD_VERSION
}
