/*
 * Sortable user properties, each carrying the entity property path that a sort orders by.
 */
package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.SortProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum UserSortProperty implements SortProperty {
    USERNAME("userName"),
    FIRSTNAME("firstName"),
    LASTNAME("lastName");

    private final String property;
}
