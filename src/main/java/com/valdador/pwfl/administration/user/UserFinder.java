/*
 * Builds Hibernate criteria over users joined to their groups, positions, units and roles, and
 * runs them through HibernateFinder.getCountedResult with a Pagination. The role and group
 * searches use inner joins, so users without a matching membership are left out. The filter search
 * uses outer joins, so a user with no groups or positions can still match.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFinder;

import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.stereotype.Repository;

/**
 * Searches users; a user matched through several groups or positions is counted once.
 */
@Repository
public class UserFinder extends HibernateFinder<User> {

    public UserFinder() {
        super(User.class);
    }

    public List<User> findByRoles(List<RoleFilter> filters) {
        Disjunction anyRole = Restrictions.disjunction();
        for (RoleFilter filter : filters) {
            // Each filter becomes roleId AND, when given, processDefId; the filters are joined
            // with OR, so a null processDefId matches that role in any process.
            Junction role = Restrictions.conjunction(Restrictions.eq("roles.roleId", filter.getRoleId()));
            if (filter.getProcessDefId() != null) {
                role.add(Restrictions.eq("roles.processDefId", filter.getProcessDefId()));
            }
            anyRole.add(role);
        }
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class)
                .createAlias("positions", "positions").createAlias("positions.roles", "roles").add(anyRole);
        // Sorted by userName ascending, with null start and limit passed to Pagination; only the
        // data is returned and the count is dropped.
        return getCountedResult(criteria, Pagination.create(new Sorter("userName", SortDirection.ASC), null, null)).getData();
    }

    public CountedResult<User> findByGroups(List<String> groupNames, Sorter sorter, Integer start, Integer limit) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class)
                .createAlias("groups", "groups").add(Restrictions.in("groups.name", groupNames));
        return getCountedResult(criteria, Pagination.create(sorter, start, limit));
    }

    public List<User> findByGroup(String groupName) {
        // A one-element list reuses the group query, with no sorter and with null start and limit.
        return findByGroups(List.of(groupName), null, null, null).getData();
    }

    /**
     * Users matching all the filters (paths as in UserPropertyFilter), with their groups,
     * positions and roles loaded.
     */
    public CountedResult<User> findByFilters(List<HibernateFilter> filters, Sorter sorter, int offset, int limit) {
        // The aliases groups, positions, organizationalUnit and roles are the names that filter
        // paths can refer to.
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class)
                .createAlias("groups", "groups", JoinType.LEFT_OUTER_JOIN)
                .createAlias("positions", "positions", JoinType.LEFT_OUTER_JOIN)
                .createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN)
                .createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);
        // Every filter is added to the same criteria, so the filters combine with AND.
        filters.forEach(filter -> criteria.add(filter.buildCriterion()));
        CountedResult<User> users = getCountedResult(criteria, Pagination.create(sorter, offset, limit));
        // Collections are loaded here while the session is open, and iterating positions loads
        // them too, so callers can read groups, positions and roles afterwards.
        users.getData().forEach(user -> {
            Hibernate.initialize(user.getGroups());
            user.getPositions().forEach(position -> Hibernate.initialize(position.getRoles()));
        });
        return users;
    }
}
