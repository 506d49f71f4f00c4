package com.valdador.pwfl.search;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The property (a path of the searched entity) and direction of a sort.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Sorter {

    private String property;

    private SortDirection direction;
}
