/*
 * Builds the Menu for one menu id from the menu items in the descriptors of the active plugins
 * held by the PluginFramework.
 */
package com.valdador.plugin.framework.web;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.web.support.Menu;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The menu items that active plugins add to the application's menus.
 */
@Component
public class WebFragmentsManager {

    @Autowired
    private PluginFramework framework;

    public Menu getMenu(String menuId) {
        // Items keep the order of getPlugins() and then of each descriptor's list; an id that no
        // item declares gives an empty Menu.
        return new Menu(framework.getPlugins().stream()
                .filter(Plugin::isActive)
                .flatMap(plugin -> plugin.getDescriptor().getMenu().stream())
                .filter(item -> item.getMenuId().equals(menuId))
                .collect(Collectors.toList()));
    }
}
