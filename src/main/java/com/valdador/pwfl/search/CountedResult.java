package com.valdador.pwfl.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of a result and the number of all its rows.
 */
@Getter
@AllArgsConstructor
public class CountedResult<T> {

    private Long total;

    private List<T> data;
}
