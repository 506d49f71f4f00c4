package com.valdador.plugin.framework;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * An operation was started although its validation found unmet mandatory requirements.
 */
public class PluginUnresolvedDependenciesException extends RuntimeException {

    public PluginUnresolvedDependenciesException() {
        super("Plugin has unresolved dependencies");
    }

    @Override
    public String getLocalizedMessage() {
        return MessageHelper.getMessage("plugin.error.unresolved");
    }
}
