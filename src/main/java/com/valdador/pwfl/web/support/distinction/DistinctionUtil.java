package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult;

import java.util.List;

/**
 * Highlights values of a saved view's results by the view's distinction rules. No such rules can be
 * stored in this application yet, so the values stay as they are.
 */
public final class DistinctionUtil {

    private DistinctionUtil() {
    }

    public static void distinguishValues(List<AdvanceSearchResult> results, String viewId) {
    }
}
