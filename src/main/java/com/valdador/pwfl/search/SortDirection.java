/*
 * Sort direction; Pagination orders descending for DESC, otherwise ascending.
 */
package com.valdador.pwfl.search;

public enum SortDirection {
    ASC, DESC
}
