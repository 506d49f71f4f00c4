package com.talrarex.servlet.packages.filter;

import java.util.List;

/**
 * A filter of a grid on one field.
 */
public interface Filter {

    String getField();

    /** The SQL condition on the column, with a ? for each of getValues(). */
    String condition(String column);

    List<?> getValues();
}
