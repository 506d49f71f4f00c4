/*
 * Maps each sortable delegation column to a SubstitutionProperty and gives the search code that
 * property's path through SortProperty.getProperty.
 */
package com.talrarex.util.sort.properties;

import com.valdador.pwfl.administration.substitution.SubstitutionProperty;
import com.valdador.pwfl.search.SortProperty;

import lombok.AllArgsConstructor;

/**
 * The sortable columns of the delegation table, in their order.
 */
@AllArgsConstructor
public enum SubstitutionSortProperty implements SortProperty {
	SUBSTITUTED(SubstitutionProperty.SUBSTITUTED_USERNAME),
	SUBSTITUTE(SubstitutionProperty.SUBSTITUTE_USERNAME),
	PROCESS(SubstitutionProperty.PROCESSDEFID),
	ROLE(SubstitutionProperty.ROLE_ID),
	START(SubstitutionProperty.START_DATE),
	FINISH(SubstitutionProperty.FINISH_DATE);

	private final SubstitutionProperty property;

	@Override
	public String getProperty() {
		// Delegates to the wrapped SubstitutionProperty, so a column sorts on the path its
		// SubstitutionProperty names.
		return property.getProperty();
	}
}
