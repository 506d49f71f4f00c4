/*
 * Copies a Substitution into read-only fields for display. User and role references become their
 * names, and epoch-millisecond dates become ISO calendar dates (yyyy-MM-dd) in the JVM's default
 * time zone.
 */
package com.valdador.pwfl.administration.substitution;

import lombok.Getter;

import org.joda.time.LocalDate;

/**
 * A substitution as the delegation lists show it; one that has not ended may be deleted.
 */
@Getter
public class SubstitutionDto {

    private final Long id;

    private final String substituted;

    private final String substitute;

    private final String processDefId;

    private final String roleId;

    private final String startDate;

    private final String finishDate;

    private final boolean deletable;

    public SubstitutionDto(Substitution substitution) {
        id = substitution.getId();
        substituted = substitution.getSubstituted().getUserName();
        substitute = substitution.getSubstitute().getUserName();
        processDefId = substitution.getProcessDefId();
        // The role is optional, so a substitution for the whole process has a null roleId.
        roleId = substitution.getRole() == null ? null : substitution.getRole().getRoleId();
        startDate = date(substitution.getStartDate());
        finishDate = date(substitution.getFinishDate());
        // Compared by calendar day: a substitution finishing today is still deletable, one that
        // finished yesterday is not.
        deletable = substitution.getFinishDate() == null || !new LocalDate(substitution.getFinishDate()).isBefore(LocalDate.now());
    }

    private static String date(Long millis) {
        return millis == null ? null : new LocalDate(millis).toString();
    }
}
