package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A search to run again: whose it is and its criteria.
 */
@Getter
@AllArgsConstructor
public abstract class SearchQuery {

    private String user;
    private AdvanceVariableForm[] variables;
}
