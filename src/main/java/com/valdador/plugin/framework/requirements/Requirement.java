package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;

import java.util.Collection;

import lombok.Value;

/**
 * An id a plugin needs, at this version or a newer one; a plugin starts without its optional ones.
 */
@Value
public class Requirement {

    private String id;
    private Version version;
    private boolean mandatory;

    /**
     * Null when one of the provided references meets this requirement.
     */
    public Resolution resolve(Collection<Reference> provided) {
        Resolution resolution = Resolution.MISSING;
        for (Reference reference : provided) {
            if (reference.getId().equals(id)) {
                if (reference.getVersion().compareTo(version) >= 0) {
                    return null;
                }
                resolution = Resolution.OLD_VERSION;
            }
        }
        return resolution;
    }
}
