/*
 * Maps each substitution field used for sorting or filtering to its Criteria path; the role,
 * substituted and substitute prefixes are the aliases created by SubstitutionFinder.joined(),
 * where role is an outer join.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.search.SortProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Substitution properties, as paths under the joins SubstitutionFinder makes.
 */
@Getter
@AllArgsConstructor
public enum SubstitutionProperty implements SortProperty {
    ID("id"),
    PROCESSDEFID("processDefId"),
    ROLE_ID("role.roleId"),
    SUBSTITUTED_USERNAME("substituted.userName"),
    SUBSTITUTE_USERNAME("substitute.userName"),
    START_DATE("startDate"),
    FINISH_DATE("finishDate");

    private final String property;
}
