/*
 * Builds an SQL condition that matches the column, cast to varchar, against the values, with one
 * placeholder per value, bound in list order.
 */
package com.talrarex.servlet.packages.filter;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Rows whose field is one of the values.
 */
@Getter
@AllArgsConstructor
public class ListFilter implements Filter {

    private String field;
    private List<String> values;

    @Override
    public String condition(String column) {
        // Three values give "cast(c as varchar) in (?, ?, ?)".
        return "cast(" + column + " as varchar) in (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    }
}
