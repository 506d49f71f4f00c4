package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

/**
 * One criterion and column of the advanced process search: the variable's name, its value (or
 * range value..value2), whether it shows as a column ("on") and its column position.
 */
@Getter
@Setter
public class AdvanceVariableForm {

    private String name;
    private String value;
    private String value2;
    private String active;
    private Integer position;
    private String sortType;
}
