package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import lombok.Value;

/**
 * The sort and criteria a saved view's results were found with.
 */
@Value
public class SequentialViewFilters {

    private Sorter sorter;
    private AdvanceVariableForm[] variables;
}
