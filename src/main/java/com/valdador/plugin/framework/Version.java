package com.valdador.plugin.framework;

import com.fasterxml.jackson.annotation.JsonValue;

import java.lang.module.ModuleDescriptor;

import lombok.Value;

/**
 * A plugin's or a requirement's version, e.g. "1.2"; compared part by part, so "1.10" is newer
 * than "1.9". Shown in JSON as its text.
 */
@Value
public class Version implements Comparable<Version> {

    @JsonValue
    private String value;

    /**
     * Throws IllegalArgumentException unless the text starts with a digit.
     */
    public static Version of(String value) {
        ModuleDescriptor.Version.parse(value);
        return new Version(value);
    }

    @Override
    public int compareTo(Version other) {
        return ModuleDescriptor.Version.parse(value).compareTo(ModuleDescriptor.Version.parse(other.value));
    }
}
