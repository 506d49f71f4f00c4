package com.valdador.plugin.framework.config;

/**
 * The file is no plugin: its jar has no valid descriptor.
 */
public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message) {
        super(message);
    }
}
