package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.talrarex.util.AdvanceSearchResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Value;

import org.springframework.stereotype.Component;

/**
 * Per HTTP session, the page of a saved view the user last saw, so he can go on to the view's next task.
 */
@Component
public class SequentialActivityCache {

    private final Map<String, ViewPage> pages = new ConcurrentHashMap<>();

    public void cacheViewResults(String sessionId, long viewId, SequentialViewFilters filters, int offset, int pageSize,
            List<AdvanceSearchResult> results) {
        pages.put(sessionId, new ViewPage(viewId, filters, offset, pageSize, results));
    }

    public ViewPage get(String sessionId) {
        return pages.get(sessionId);
    }

    public void invalidate(String sessionId) {
        pages.remove(sessionId);
    }

    /** One cached page of a view. */
    @Value
    public static class ViewPage {

        private long viewId;
        private SequentialViewFilters filters;
        private int offset;
        private int pageSize;
        private List<AdvanceSearchResult> results;
    }
}
