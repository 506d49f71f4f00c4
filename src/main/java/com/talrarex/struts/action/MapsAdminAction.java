/*
 * Lists users one page at a time for a Struts admin screen. execute first calls setPaging, which
 * reads the user's page size and the displaytag page, order and sort parameters, then derives the
 * record offset, the sort key and the direction into instance fields. It then picks the search
 * form from the request or the session. prepareFilters and addFilter turn that form into Hibernate
 * filters, and getSorter reads the fields that setPaging filled. UserFinder runs the paged search,
 * and ExtendedUserDto.build flattens each found user, with its groups, positions, organizational
 * units and translated role names, into request attributes for the view.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.SearchMappingForm;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserPropertyFilter;
import com.valdador.pwfl.administration.user.search.UserSortProperty;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.web.dto.administration.UserDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;
import org.springframework.context.i18n.LocaleContextHolder;

public class MapsAdminAction extends Action {

    private final Logger log = Logger.getLogger(MapsAdminAction.class);

    /**
     * One-based page number taken from the displaytag page parameter, or 0 when the parameter is
     * missing or empty.
     */
    private int iPageNr = 0;
    /**
     * Replaced on every request by the user's own page size in setPaging, so 20 only holds before
     * the first request.
     */
    private int iPageSize = 20;// wielkosc strony
    private int iOffset = 0;// numer rekordu od ktorego wyswietlamy

    /**
     * Raw displaytag order parameter; only the value "1" switches the sort to descending.
     */
    private String sOrderVal;
    /**
     * Raw displaytag sort-column index; 0, 1 and 2 select user name, first name and last name.
     */
    private String sSortColumnNrVal;
    /**
     * Both sortKey and bAsc are derived by getSortKey during setPaging and read later by
     * getSorter.
     */
    private UserSortProperty sortKey;
    private boolean bAsc;

    // Struts keeps one instance of this action for all requests, and the paging and sort fields
    // above hold one request's values from setPaging to the search, so requests run one at a time.
    @Override
    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // Uses the existing session without creating one; the search form is kept there between
        // requests under "filter".
        HttpSession session = request.getSession(false);

        String action = request.getParameter("action");
        // A request parameter takes precedence over a request attribute of the same name, so a
        // forwarding component can supply the action as an attribute.
        action = (action != null ? action : (String) request.getAttribute("action"));

        // Must run before the search because getSorter and findByFilters read the offset, page
        // size and sort fields it sets.
        setPaging(request);

        SearchMappingForm filter = null;
        // No action drops the stored form, and the list is then built with no filters. "filter"
        // stores the submitted form. Any other action, such as "paging", reuses the stored form so
        // the criteria survive page changes; if none is stored, the filter is null.
        if (action == null) {
            filter = null;
            session.removeAttribute("filter");
        } else if ("filter".equals(action)) {
            filter = (SearchMappingForm) form;
            session.setAttribute("filter", filter);
        } else {
            filter = (SearchMappingForm) session.getAttribute("filter");
        }

        UserFinder uf = FinderFactory.getUserFinder();
        // The finder receives the offset and page size computed in setPaging; the CountedResult
        // holds this page's users plus the total number of matches.
        CountedResult<User> users =
                uf.findByFilters(prepareFilters(filter), getSorter(), iOffset, iPageSize);

        request.setAttribute("usersList", ExtendedUserDto.build(users.getData()));
        // Despite its name, this attribute carries the total count of matching users, narrowed
        // from long to int.
        request.setAttribute("iMaxPageSize", new Long(users.getTotal()).intValue());
        request.setAttribute("iPageSize", iPageSize);

        // Paging requests get only the table forward; every other request gets the full screen
        // forward.
        if (action != null && action.equals("paging")) {
            return mapping.findForward("showMapAdmTable");
        }
        return mapping.findForward("showMapAdm");
    }

    /**
     * A null form yields an empty list. Otherwise each of the nine form fields adds at most one
     * filter, and blank fields add nothing.
     */
    private List<HibernateFilter> prepareFilters(SearchMappingForm filter) {
        List<HibernateFilter> filters = new ArrayList<>();

        if (filter != null) {
            String userName = filter.getUserid();
            String firstName = filter.getFirstname();
            String lastName = filter.getLastname();
            String groupName = filter.getGroupName();
            String positionName = filter.getPosition();
            String positionSymbol = filter.getPositionSymbol();
            String orgUnitName = filter.getOrganizationalUnit();
            String orgUnitSymbol = filter.getOrganizationalUnitSymbol();
            String roleId = filter.getRole();

            filters = addFilter(filters, UserPropertyFilter.USERNAME, userName);
            filters = addFilter(filters, UserPropertyFilter.FIRSTNAME, firstName);
            filters = addFilter(filters, UserPropertyFilter.LASTNAME, lastName);
            filters = addFilter(filters, UserPropertyFilter.GROUP_NAME, groupName);
            filters = addFilter(filters, UserPropertyFilter.POSITION_NAME, positionName);
            filters = addFilter(filters, UserPropertyFilter.POSITION_SYMBOL, positionSymbol);
            filters = addFilter(filters, UserPropertyFilter.ORGANIZATIONALUNIT_NAME, orgUnitName);
            filters = addFilter(filters, UserPropertyFilter.ORGANIZATIONALUNIT_SYMBOL, orgUnitSymbol);
            filters = addFilter(filters, UserPropertyFilter.ROLEID, roleId);
        }
        return filters;
    }

    /**
     * Adds to the given list and returns that same list. The exact-query check runs first, so a
     * value that also looks like a conjunction search becomes a single EQ filter. A conjunction
     * value becomes an AND group with one case-insensitive ILIKE per extracted term. Any other
     * non-blank value becomes one ILIKE filter.
     */
    private List<HibernateFilter> addFilter(List<HibernateFilter> filters, UserPropertyFilter property,
            String value) {
        if (StringUtils.isNotBlank(value)) {
            if (DBUtils.isExactQuery(value)) {
                filters.add(new SimpleHibernateUserFilter(property,
                        DBUtils.getExactQueryValue(value), FilterOperator.EQ));
            } else if (DBUtils.isConjunctionSearch(value)) {
                GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
                List<String> searchValues =
                        DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(value));
                List<HibernateFilter> searchFilters =
                        searchValues.stream()
                                .map(filterValue -> new SimpleHibernateUserFilter(property, filterValue,
                                        FilterOperator.ILIKE))
                                .collect(Collectors.toList());
                conjunctionFilter.setFilters(searchFilters);
                filters.add(conjunctionFilter);
            } else {
                filters.add(new SimpleHibernateUserFilter(property,
                        DBUtils.searchCriteriaForLike(value), FilterOperator.ILIKE));
            }
        }
        return filters;
    }

    /**
     * Reads only the fields set by setPaging, so calling it before setPaging would use the
     * previous request's sort.
     */
    private UserSorter getSorter() {
        UserSorter sorter = new UserSorter();
        sorter.setProperty(sortKey);
        if (bAsc) {
            sorter.setDirection(SortDirection.ASC);
        } else {
            sorter.setDirection(SortDirection.DESC);
        }
        return sorter;
    }

    /**
     * Also sets bAsc as a side effect, resetting it to ascending first. For example, s=1 and o=1
     * give FIRSTNAME descending. s=7 with o=1 falls back to USERNAME but stays descending. With no
     * s, the result is USERNAME ascending whatever o holds. A non-numeric s throws
     * NumberFormatException.
     */
    private UserSortProperty getSortKey() {
        bAsc = true;
        if (!StringUtils.isEmpty(sSortColumnNrVal)) {
            int iSortColumnNrVal = Integer.valueOf(sSortColumnNrVal);

            if (sOrderVal != null && sOrderVal.compareTo("1") == 0) {
                bAsc = false;
            }
            switch (iSortColumnNrVal) {
                case 0:
                    return UserSortProperty.USERNAME;
                case 1:
                    return UserSortProperty.FIRSTNAME;
                case 2:
                    return UserSortProperty.LASTNAME;
            }
        }
        return UserSortProperty.USERNAME;
    }

    private void setPaging(HttpServletRequest request) {
        // paging
        log.debug("setPaging");
        HttpSession session = request.getSession(false);

        String username = (String) session.getAttribute("username");

        // The page size comes from the preference stored for the username held in the session.
        iPageSize = UsersManagement.getUserDefinedPageSize(username);

        // ParamEncoder builds displaytag's encoded parameter names for the table with id "group",
        // so these names must match that table's id in the view; "p" is the page, "o" the order
        // and "s" the sort column.
        String sPageParameter = new ParamEncoder("group").encodeParameterName("p");
        String sPageNr = request.getParameter(sPageParameter);

        String sOrderParameter = new ParamEncoder("group").encodeParameterName("o");
        String sSortParamater = new ParamEncoder("group").encodeParameterName("s");

        log.debug("sOrder:" + sOrderParameter);

        sOrderVal = request.getParameter(sOrderParameter);
        sSortColumnNrVal = request.getParameter(sSortParamater);

        sortKey = getSortKey();

        log.debug("sOrderVal:" + sOrderVal);

        log.debug("sSortColumnNrVal:" + sSortColumnNrVal);

        // Only a missing or empty value falls back to 0; a non-numeric one throws
        // NumberFormatException.
        if ((sPageNr != null) && (!sPageNr.equals(""))) {
            iPageNr = Integer.parseInt(sPageNr);
        } else {
            iPageNr = 0;
        }

        // Converts the one-based page to a zero-based record offset. With a page size of 20, page
        // 3 gives 40 and page 1 gives 0, while page 0 gives -20, which is clamped to 0. A missing
        // page therefore shows the same first records as page 1.
        iOffset = ((iPageNr - 1) * iPageSize);
        if (iOffset < 0) {
            iOffset = 0;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class ExtendedUserDto extends UserDto {
        private List<String> groupsName;
        private List<String> positionsName;
        private List<String> positionsSymbol;
        private List<String> rolesName;
        private List<String> rolesId;
        private List<String> organizationalUnitsName;
        private List<String> organizationalUnitsSymbol;

        /**
         * One translator is created per call from the locale of the current thread, and every role
         * name in the result is looked up through it. The output keeps the order of the input
         * users.
         */
        public static List<ExtendedUserDto> build(List<User> users) {
            List<ExtendedUserDto> wrappedUsers = new ArrayList<>();
            I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

            for (User user : users) {
                ExtendedUserDto userDto = new ExtendedUserDto();
                userDto.setUserName(user.getUserName());
                userDto.setFirstName(user.getFirstName());
                userDto.setLastName(user.getLastName());
                userDto.setEmail(user.getEmail());
                userDto.setNumber(user.getNumber());

                Set<UserGroup> groups = user.getGroups();
                List<String> wrappedGroupsName = new ArrayList<>();
                // Group names follow the iteration order of the user's group set.
                for (UserGroup group : groups) {
                    wrappedGroupsName.add(group.getName());
                }
                userDto.setGroupsName(wrappedGroupsName);

                Set<Position> positions = user.getPositions();
                List<String> wrappedPositionsName = new ArrayList<>();
                List<String> wrappedPositionsSymbol = new ArrayList<>();
                List<String> wrappedRolesName = new ArrayList<>();
                List<String> wrappedRolesId = new ArrayList<>();
                List<String> wrappedOrganizationalUnitsName = new ArrayList<>();
                List<String> wrappedOrganizationalUnitsSymbol = new ArrayList<>();
                // Position names and symbols get one entry per position, but the organizational
                // unit lists skip positions without a unit, so their indexes may not line up with
                // the positions. Roles from every position are appended, so a role shared by two
                // positions appears twice.
                for (Position position : positions) {
                    wrappedPositionsName.add(position.getName());
                    wrappedPositionsSymbol.add(position.getSymbol());
                    OrganizationalUnit ou = position.getOrganizationalUnit();
                    if (ou != null) {
                        wrappedOrganizationalUnitsName.add(position.getOrganizationalUnit().getName());
                        wrappedOrganizationalUnitsSymbol.add(position.getOrganizationalUnit().getSymbol());
                    }

                    Set<Role> roles = position.getRoles();
                    for (Role role : roles) {
                        String translatedRoleName = role.getRoleName();
                        String processDefId = role.getProcessDefId();
                        // A role tied to a process definition is translated with a key built from
                        // package, process and participant; otherwise the key uses only package
                        // and participant.
                        if (processDefId != null) {
                            translatedRoleName =
                                    xpdl.getString(XpdlKey.forPackage(role.getPackageId())
                                            .forProcess(processDefId).forParticipant(role.getRoleId()).getKey());
                        } else {
                            translatedRoleName =
                                    xpdl.getString(XpdlKey.forPackage(role.getPackageId())
                                            .forParticipant(role.getRoleId()).getKey());
                        }

                        wrappedRolesName.add(translatedRoleName);
                        // rolesName and rolesId grow together, one entry per role, so equal
                        // indexes refer to the same role.
                        wrappedRolesId.add(role.getRoleId());
                    }
                }
                userDto.setPositionsName(wrappedPositionsName);
                userDto.setPositionsSymbol(wrappedPositionsSymbol);
                userDto.setRolesName(wrappedRolesName);
                userDto.setRolesId(wrappedRolesId);
                userDto.setOrganizationalUnitsName(wrappedOrganizationalUnitsName);
                userDto.setOrganizationalUnitsSymbol(wrappedOrganizationalUnitsSymbol);

                wrappedUsers.add(userDto);
            }
            return wrappedUsers;
        }

    }

}
