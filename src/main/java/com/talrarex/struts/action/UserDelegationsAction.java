package com.talrarex.struts.action;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.struts.action.Action;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.LocalDate;

/**
 * The delegations a user may see.
 */
public class UserDelegationsAction extends Action {

	/**
	 * Who sees which delegations (system parameter DelegationType): all of them, those the user
	 * is a party to, or those of the user's units (with the units below them).
	 */
	public enum SubstitutionDisplayType {
		ALL, USER, OU, SUBOU
	}

	/**
	 * The delegations the user may see that have not ended before the SubstitutionsPeriod (days
	 * back); the newest first unless sorted. An admin sees all; OU and SUBOU fall back to the
	 * user's own when he is in no unit.
	 */
	public static CountedResult<Substitution> findSubstitutions(String userName, boolean adminMode, Sorter sorter,
			Integer start, Integer limit) {
		String displayType = adminMode ? SubstitutionDisplayType.ALL.toString()
				: SystemProperties.getString(DefinedSystemParameter.DELEGATION_TYPE);
		DetachedCriteria dc = SubstitutionFinder.joined();
		long from = new LocalDate().minusDays(SystemProperties.getLong(DefinedSystemParameter.SUBSTITUTIONS_PERIOD).intValue())
				.toDateTimeAtStartOfDay().getMillis();
		dc.add(Restrictions.or(Restrictions.isNull("finishDate"), Restrictions.ge("finishDate", from)));

		OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
		List<OrganizationalUnit> ous = SubstitutionDisplayType.OU.toString().equals(displayType) ? ouFinder.findByUserName(userName)
				: SubstitutionDisplayType.SUBOU.toString().equals(displayType) ? ouFinder.getSubOrganizationalUnitsForUser(userName)
				: List.of();
		if (!ous.isEmpty()) {
			List<Long> ids = ous.stream().map(OrganizationalUnit::getId).collect(Collectors.toList());
			dc.createAlias("substituted.positions", "substitutedPositions", JoinType.LEFT_OUTER_JOIN)
					.createAlias("substitute.positions", "substitutePositions", JoinType.LEFT_OUTER_JOIN)
					.add(Restrictions.or(Restrictions.in("substitutedPositions.organizationalUnit.id", ids),
							Restrictions.in("substitutePositions.organizationalUnit.id", ids)));
		} else if (!SubstitutionDisplayType.ALL.toString().equals(displayType)) {
			dc.add(Restrictions.or(Restrictions.eq("substituted.userName", userName), Restrictions.eq("substitute.userName", userName)));
		}
		Sorter order = sorter != null ? sorter : new Sorter("id", SortDirection.DESC);
		return FinderFactory.getSubstitutionFinder().getCountedResult(dc, Pagination.create(order, start, limit));
	}

	public static List<SubstitutionDto> buildSubstitutions(List<Substitution> substitutions) {
		return substitutions.stream().map(SubstitutionDto::new).collect(Collectors.toList());
	}
}
