/*
 * Keeps the installed plugins in memory, keyed and ordered by key, and mirrors them on disk. The
 * constructor reads every jar's descriptor and the active list once. Later changes write the jar
 * folder and, for activation or removal, rewrite active.txt. PluginControl calls the
 * package-private put, setActive and remove once its validation allows; installPlugin adds an
 * inactive plugin directly.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.config.PluginDescriptorReader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

/**
 * The installed plugins: the jars "key.jar" in the home folder's "plugins" folder, and the keys of
 * the active ones in its file "active.txt".
 */
@Component
public class PluginFramework {

    /**
     * Resolved under the plusworkflow.home system property when the component is built; the
     * constructor creates the folder if it is absent.
     */
    private final File folder = new File(System.getProperty("plusworkflow.home"), "plugins");
    private final File state = new File(folder, "active.txt");
    private final Map<String, Plugin> plugins = new TreeMap<>();
    private final PluginDescriptorReader reader;

    public PluginFramework(PluginDescriptorReader reader) throws IOException, InvalidPluginException {
        this.reader = reader;
        folder.mkdirs();
        // A missing active.txt means no plugin starts active; each line is one key, matched whole.
        List<String> active = state.exists() ? Files.readAllLines(state.toPath()) : Collections.emptyList();
        // A jar with an unreadable descriptor throws InvalidPluginException here, so one bad jar
        // stops the component from being built. The key comes from the descriptor, not the file
        // name, so of two jars with the same key only the last listed stays.
        for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
            PluginDescriptor descriptor = reader.readDescriptor(jar);
            plugins.put(descriptor.getKey(), new Plugin(descriptor, active.contains(descriptor.getKey())));
        }
    }

    /**
     * Null when no plugin has this key.
     */
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    public Collection<Plugin> getPlugins() {
        return plugins.values();
    }

    /**
     * Installs the jar as an inactive plugin.
     */
    public Plugin installPlugin(File file) throws IOException, InvalidPluginException {
        return put(new Plugin(reader.readDescriptor(file), false), file);
    }

    /**
     * Stores the jar as the plugin's, in place of any jar it had.
     */
    Plugin put(Plugin plugin, File file) throws IOException {
        FileUtils.copyFile(file, jar(plugin));
        // The jar is copied before the map changes, so a failed copy leaves the old entry;
        // active.txt is not rewritten here.
        plugins.put(plugin.getKey(), plugin);
        return plugin;
    }

    Plugin setActive(Plugin plugin, boolean active) throws IOException {
        plugin.setActive(active);
        save();
        return plugin;
    }

    Plugin remove(Plugin plugin) throws IOException {
        // Leaves the map before save runs, so the rewritten active.txt no longer lists its key.
        plugins.remove(plugin.getKey());
        Files.delete(jar(plugin).toPath());
        save();
        return plugin;
    }

    private File jar(Plugin plugin) {
        return new File(folder, plugin.getKey() + ".jar");
    }

    private void save() throws IOException {
        // Replaces the whole file with the keys of the active plugins, one per line, in key order.
        Files.write(state.toPath(), plugins.values().stream().filter(Plugin::isActive).map(Plugin::getKey).collect(Collectors.toList()));
    }
}
