package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * The check-in form: a new version (theFile) of file fileId, and where to go next (forward "task": the task view
 * of processId).
 */
@Getter
@Setter
public class CheckInFileForm extends ActionForm {

	private FormFile theFile;
	private Long fileId;
	private String description;
	private String comment;
	private String forward;
	private String processId;
}
