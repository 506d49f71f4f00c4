/*
 * Opens a jar, loads its plugin.properties entry as Java properties and turns the fields into a
 * PluginDescriptor; PluginFramework and PluginControl call it for each jar they read. Any
 * RuntimeException while parsing, such as a blank key, a bad version or a short menu line, is
 * rethrown as InvalidPluginException, so callers see one checked failure.
 */
package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the descriptor of a plugin jar: its entry "plugin.properties", e.g.
 * <pre>
 * key=orders
 * version=1.2
 * provides=orders.api:1.2
 * requires=core:1.0, mail:2.0
 * optional=reports:1.0
 * menu.export=system.search.result.menu|Export|/ExportOrders.do|type=PROCESS
 * </pre>
 * A menu line names its menu, label, URL and, optionally, the condition the section must meet.
 */
@Component
public class PluginDescriptorReader {

    public static final String DESCRIPTOR = "plugin.properties";

    public PluginDescriptor readDescriptor(File file) throws IOException, InvalidPluginException {
        Properties properties = new Properties();
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(DESCRIPTOR);
            // A jar without the entry is no plugin; try-with-resources closes the JarFile before
            // the exception leaves.
            if (entry == null) {
                throw new InvalidPluginException("No " + DESCRIPTOR + " in the plugin jar");
            }
            try (InputStream in = jar.getInputStream(entry)) {
                properties.load(in);
            }
        }
        try {
            // A missing key and a blank one both become empty after trim and are refused.
            String key = properties.getProperty("key", "").trim();
            if (key.isEmpty()) {
                throw new IllegalArgumentException("no key");
            }
            List<Requirement> requires = new ArrayList<>();
            for (Reference reference : references(properties, "requires")) {
                requires.add(new Requirement(reference.getId(), reference.getVersion(), true));
            }
            // Mandatory requirements come first, then optional ones, each group in the order of
            // its line.
            for (Reference reference : references(properties, "optional")) {
                requires.add(new Requirement(reference.getId(), reference.getVersion(), false));
            }
            List<MenuItem> menu = new ArrayList<>();
            // stringPropertyNames has no set order, so menu items may come in any order; the part
            // of the name after menu. is not used.
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith("menu.")) {
                    // Fewer than three parts throws an index exception, caught below. In the
                    // example, the export line splits into four parts and the fourth,
                    // type=PROCESS, becomes the condition; parts past the fourth are dropped.
                    String[] item = properties.getProperty(name).split("\\|");
                    menu.add(new MenuItem(item[0].trim(), item[1].trim(), item[2].trim(), item.length > 3 ? item[3].trim() : null));
                }
            }
            // A missing version becomes empty text, which Version.of refuses.
            return new PluginDescriptor(key, Version.of(properties.getProperty("version", "").trim()),
                    references(properties, "provides"), requires, menu);
        } catch (RuntimeException e) {
            throw new InvalidPluginException("Invalid " + DESCRIPTOR + ": " + e.getMessage());
        }
    }

    /**
     * A comma separated list of id:version.
     */
    private List<Reference> references(Properties properties, String name) {
        List<Reference> references = new ArrayList<>();
        // StringUtils.split drops empty pieces, so a missing or empty line gives no references;
        // core:1.0, mail:2.0 gives two.
        for (String reference : StringUtils.split(properties.getProperty(name, ""), ',')) {
            String[] idVersion = reference.split(":");
            // A piece without a colon throws here; with more colons, text after the second is
            // ignored.
            references.add(new Reference(idVersion[0].trim(), Version.of(idVersion[1].trim())));
        }
        return references;
    }
}
