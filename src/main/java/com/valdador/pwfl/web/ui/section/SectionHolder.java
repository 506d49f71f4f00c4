package com.valdador.pwfl.web.ui.section;

import com.valdador.pwfl.workflow.search.SearchResultActionSection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Keeps each user's last search result section, so the actions of its menu can run its query again.
 */
@Component
public class SectionHolder {

    private final Map<String, SearchResultActionSection> sections = new ConcurrentHashMap<>();

    public void save(SearchResultActionSection section) {
        sections.put(section.getQuery().getUser(), section);
    }

    public SearchResultActionSection get(String user) {
        return sections.get(user);
    }
}
