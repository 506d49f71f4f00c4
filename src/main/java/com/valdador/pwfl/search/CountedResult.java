package com.valdador.pwfl.search;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * One page of a search with the number of all matches.
 */
@Getter
public class CountedResult<T> {

    private final long total;

    private final List<T> data;

    public CountedResult() {
        this(0L, new ArrayList<>());
    }

    public CountedResult(Long total, List<T> data) {
        this.total = total;
        this.data = data;
    }
}
