package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Whose calendar to show and which tasks: the task boxes are "on" when ticked.
 */
@Getter
@Setter
public class CalendarForm extends ActionForm {

    private String userName;
    private String openTask;
    private String closeTask;
    private String deadline;
    private String futureTask;
}
