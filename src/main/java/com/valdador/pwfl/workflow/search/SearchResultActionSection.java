package com.valdador.pwfl.workflow.search;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The result of an advanced search as the plugins' result menu sees it; menu conditions read its
 * properties (e.g. "type=PROCESS").
 */
@Getter
@AllArgsConstructor
public class SearchResultActionSection {

    private String viewId;
    private SearchType type;
    private SearchQuery query;
    private int count;

    public enum SearchType {
        ACTIVITY, PROCESS
    }
}
