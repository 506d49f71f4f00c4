package com.valdador.pwfl.web.controller.api.plugin;

import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.plugin.PluginInformation;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of an install: alreadyInstalled when a plugin with the jar's key was there before.
 */
@Getter
@Setter
public class PluginInstallationResult extends EntityRestResult<PluginInformation> {

    private boolean alreadyInstalled;

    public PluginInstallationResult(boolean success) {
        super(success);
    }
}
