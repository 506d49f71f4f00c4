package com.valdador.pwfl.search;

/**
 * A sortable column of a table and the entity property it sorts by.
 */
public interface SortProperty {

    String getProperty();
}
