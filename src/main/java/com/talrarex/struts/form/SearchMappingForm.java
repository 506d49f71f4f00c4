/*
 * Holds the users-map filter as plain Lombok properties that Struts fills from request parameters
 * of the same names; the form adds no checks.
 */
package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * The filter of the users map.
 */
@Getter
@Setter
public class SearchMappingForm extends ActionForm {

	private String userid;

	private String firstname;

	private String lastname;

	private String groupName;

	private String position;

	private String positionSymbol;

	private String organizationalUnit;

	private String organizationalUnitSymbol;

	private String role;
}
