package com.talrarex.servlet.packages;

import java.util.Date;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * A process of a package version, as the package's process grid shows it; key opens its history.
 */
@Getter
@RequiredArgsConstructor
public class ProcessInfo {

    private final String id;
    private final String procDefId;
    private final String name;
    private final String description;
    private final String state;
    private final Date created;
    private final Date started;
    private final Date laststatetime;
    @Setter
    private String key;
}
