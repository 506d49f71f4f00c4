package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.Sorter;

/**
 * A sort of users by one of their sortable properties.
 */
public class UserSorter extends Sorter {

    public void setProperty(UserSortProperty property) {
        setProperty(property.getProperty());
    }
}
