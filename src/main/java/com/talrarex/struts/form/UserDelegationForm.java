package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * The criteria of the delegation search; "*" for the process or role means any, a blank field
 * (the default: the action filters on a null one) means any, dates are YYYY-MM-DD.
 */
@Getter
@Setter
public class UserDelegationForm extends ActionForm {

	private String processName = "*";

	private String participantName = "*";

	private String usernameId = "";

	private String delegatedUserName = "";

	private String startDate = "";

	private String finishDate = "";
}
