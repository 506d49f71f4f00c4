package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.plugin.framework.requirements.Provided;
import com.valdador.plugin.framework.requirements.Required;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Prepares the operations that change the installed plugins, each with the validation of the
 * requirements it would leave unmet.
 */
@Component
public class PluginControl {

    @Autowired
    private PluginFramework framework;
    @Autowired
    private PluginDescriptorReader reader;

    public Operation start(String key) {
        Plugin plugin = plugin(key);
        return new Operation(() -> validate(plugin, plugin), () -> framework.setActive(plugin, true));
    }

    public Operation stop(String key) {
        Plugin plugin = plugin(key);
        return new Operation(() -> validate(plugin, null), () -> framework.setActive(plugin, false));
    }

    public Operation uninstall(String key) {
        Plugin plugin = plugin(key);
        return new Operation(() -> validate(plugin, null), () -> framework.remove(plugin));
    }

    /**
     * Replaces the plugin's jar; the plugin stays active or inactive.
     */
    public Operation update(String key, File file) throws IOException, InvalidPluginException {
        Plugin plugin = plugin(key);
        PluginDescriptor descriptor = reader.readDescriptor(file);
        if (!descriptor.getKey().equals(key)) {
            throw new PluginKeyConflictException(key, descriptor.getKey());
        }
        Plugin updated = new Plugin(descriptor, plugin.isActive());
        return new Operation(() -> validate(plugin, updated.isActive() ? updated : null), () -> framework.put(updated, file));
    }

    private Plugin plugin(String key) {
        Plugin plugin = framework.getPlugin(key);
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin " + key);
        }
        return plugin;
    }

    /**
     * The requirements left unmet when the plugin is replaced by "after" among the active plugins
     * (not active any more when "after" is null): those of "after" itself, and those of the other
     * active plugins that the plugin, if active, meets now.
     */
    private Validation validate(Plugin plugin, Plugin after) {
        List<Plugin> active = framework.getPlugins().stream().filter(p -> p.isActive() && p != plugin).collect(Collectors.toList());
        if (after != null) {
            active.add(after);
        }
        List<Reference> provided = active.stream().flatMap(p -> p.getDescriptor().getProvides().stream()).collect(Collectors.toList());
        List<Provided> dependents = !plugin.isActive() ? Collections.emptyList() : active.stream()
                .filter(p -> p != after).flatMap(p -> unmet(p, provided))
                .filter(required -> required.getRequirement().resolve(plugin.getDescriptor().getProvides()) == null)
                .map(required -> new Provided(plugin, required)).collect(Collectors.toList());
        return new Validation(after == null ? Collections.emptyList() : unmet(after, provided).collect(Collectors.toList()), dependents);
    }

    private Stream<Required> unmet(Plugin plugin, List<Reference> provided) {
        return plugin.getDescriptor().getRequires().stream()
                .map(requirement -> new Required(requirement, requirement.resolve(provided)))
                .filter(required -> required.getResolution() != null);
    }

    @AllArgsConstructor
    public static class Operation {

        private final Supplier<Validation> validation;
        private final Callable<Plugin> action;

        public Validation validate() {
            return validation.get();
        }

        /**
         * Performs the operation if its validation passes.
         */
        public Plugin start() {
            if (!validate().isValid()) {
                throw new PluginUnresolvedDependenciesException();
            }
            return force();
        }

        /**
         * Performs the operation whatever its validation says.
         */
        @SneakyThrows
        public Plugin force() {
            return action.call();
        }
    }

    /**
     * Unmet requirements of the plugin operated on, and of the active plugins it provides for. Only
     * mandatory ones make it invalid.
     */
    @Value
    public static class Validation {

        private Collection<Required> required;
        private Collection<Provided> provided;

        public boolean isValid() {
            return Stream.concat(required.stream(), provided.stream().map(Provided::getRequired))
                    .noneMatch(required -> required.getRequirement().isMandatory());
        }
    }
}
