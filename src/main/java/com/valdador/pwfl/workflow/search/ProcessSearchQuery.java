package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;

/**
 * A search for processes of the advanced search.
 */
public class ProcessSearchQuery extends SearchQuery {

    public ProcessSearchQuery(String user, AdvanceVariableForm[] variables) {
        super(user, variables);
    }
}
