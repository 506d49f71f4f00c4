package com.talrarex.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A row of the domains table, as the login page lists it.
 */
@Getter
@AllArgsConstructor
public class DomainTable {

    private String id;

    private String domainName;
}
