/*
 * Builds a case-insensitive substring match: condition lowers the varchar-cast column, and
 * getValues supplies the single pattern for its one placeholder.
 */
package com.talrarex.servlet.packages.filter;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Rows whose field contains the value, whatever the case.
 */
@Getter
@AllArgsConstructor
public class SimpleFilter implements Filter {

    private String field;
    private String value;

    @Override
    public String condition(String column) {
        return "lower(cast(" + column + " as varchar)) like ?";
    }

    @Override
    public List<?> getValues() {
        // Lower-casing here matches the lower() in the condition; value "Ab" binds as "%ab%",
        // which matches it anywhere in the text.
        return Collections.singletonList("%" + value.toLowerCase() + "%");
    }
}
