/*
 * Serves the delegation search page: it checks the optional start and finish dates from the form,
 * then loads one page of substitutions, by the entered criteria when the dates pass and otherwise
 * by the default listing of UserDelegationsAction. For a criteria search, the DelegationType
 * system parameter picks a scope: all substitutions, the user's own, those in the user's units, or
 * those in the units with their sub-units. The form values and an optional look-back period then
 * become an AND group of Hibernate filters, and the substitution finder is asked for a counted
 * page. The rows, page size and total count are put into request attributes for the view.
 */
package com.talrarex.struts.action;

import com.talrarex.struts.form.UserDelegationForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DisplayTagUtils;
import com.talrarex.util.sort.properties.SubstitutionSortProperty;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionProperty;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Holds no per-request state in fields; every method works only on its arguments, the request and
 * static finders.
 */
public class SearchDelegationAction extends Action
{
    Logger log = Logger.getLogger(SearchDelegationAction.class);

	@Override
    public ActionForward execute(ActionMapping mapping,ActionForm form,
            HttpServletRequest request,	HttpServletResponse response)
	throws Exception
	{
        HttpSession session = request.getSession(false);
        String userName = (String)session.getAttribute("username");

        // Only a rights check result of 0 counts as admin mode, and admin mode later forces the
        // ALL scope whatever the system parameter says.
        boolean adminMode = (Authorization.checkRight("System.Admin", userName, false, false)) == 0;

        UserDelegationForm substitutionForm = (UserDelegationForm)form;
        // Blank dates pass; a bad format, or a finish before the start, returns false and leaves
        // an error message in the request.
        boolean validDate = validateDate(substitutionForm.getStartDate(),
                                         substitutionForm.getFinishDate(), request);

        Integer pageSize = DisplayTagUtils.getUserPageSize(userName);
        Integer pageNr = DisplayTagUtils.getPageNumber(request, "substitution");
        Integer pageStartIndex = DisplayTagUtils.getStartIndex(pageNr, pageSize);
        // The table id "substitution" ties the page number and the sort to one display table; the
        // sorter may be null, and findSubstitutions then sorts by ID descending.
        Sorter pageSorter = DisplayTagUtils.getSorter(request,
                                                      "substitution",
                                                      SubstitutionSortProperty.class);
        // Receives the total row count over all pages, not the size of the current page.
        long maxPageSize = 0;

        //przeszukanie listy przekazań spełniających podane kryteria
        if (validDate)
        {
            // The keys are exactly those buildFilters reads; values may be blank, and "*" means
            // any value.
            Map<String, String> substitionsDataMap = new HashMap<String, String>();
            substitionsDataMap.put("processDefId", substitutionForm.getProcessName());
            substitionsDataMap.put("roleId", substitutionForm.getParticipantName());
            substitionsDataMap.put("substituted", substitutionForm.getUsernameId());
            substitionsDataMap.put("substitute", substitutionForm.getDelegatedUserName());
            substitionsDataMap.put("startDate", substitutionForm.getStartDate());
            substitionsDataMap.put("finishDate", substitutionForm.getFinishDate());

            CountedResult<Substitution> results = findSubstitutions(userName, adminMode,
                                                                   substitionsDataMap, pageSorter,
                                                                   pageStartIndex, pageSize);
            // The view reads the converted DTO list from the "alDelegations" attribute.
            List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(results.getData());
            request.setAttribute("alDelegations", substitutionsDto);
            maxPageSize = results.getTotal();
        }
        //przejście na stronę z ustawionymi domyślnymi kryteriami
        else
        {
            // Runs only when a date was rejected, so the error message set during validation is
            // shown above this default list.
            CountedResult<Substitution> substitutions =
                UserDelegationsAction.findSubstitutions(userName, adminMode, pageSorter,
                                                        pageStartIndex, pageSize);

            List<SubstitutionDto> substitutionsDto = UserDelegationsAction.buildSubstitutions(substitutions.getData());
            request.setAttribute("alDelegations", substitutionsDto);
            maxPageSize = substitutions.getTotal();
        }
        request.setAttribute("requestURI", "/SearchDelegation.do");
        request.setAttribute("pageSize", pageSize);
        // Passed as a string; the view uses it with pageSize to work out how many pages there are.
        request.setAttribute("maxPageSize", String.valueOf(maxPageSize));
		return mapping.findForward("showSearchedDelegations");
	}

    /**
     * Zwraca listę przekazań spełniających podane kryteria, w zależności od
     * parametru DelegationType.
     */
    private CountedResult<Substitution> findSubstitutions(String userName,
															  boolean adminMode,
    		                                              Map<String, String> filters,
    		                                              Sorter sorter, Integer start,
    		                                              Integer limit)
    {
        SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
        if (sorter == null)
        {
            // Newest first by ID when the request carries no sort.
            sorter = new Sorter(SubstitutionProperty.ID.getProperty(), SortDirection.DESC);
        }
        Pagination pagination = Pagination.create(sorter, start, limit);
        String displayType = getDisplayType(adminMode);
        // Null when the SubstitutionsPeriod parameter is unset, and then no lower date bound is
        // added.
        LocalDate fromDate = getSubstitutionsPeriod();

        if (displayType.equals(UserDelegationsAction.SubstitutionDisplayType.ALL.toString()))
        {
            // In ALL scope the names typed into the form are used as given, with no restriction to
            // the current user.
            return sf.findByFilters(buildFilters(filters, userName, displayType, fromDate), pagination);
        }
        else if (displayType.equals(UserDelegationsAction.SubstitutionDisplayType.USER.toString()))
        {
            return findForUser(filters, userName, displayType, fromDate, pagination);
        }
        else if (displayType.equals(UserDelegationsAction.SubstitutionDisplayType.OU.toString()))
        {
            return findForUserOus(filters, userName, fromDate, pagination, false);
        }
        else if (displayType.equals(UserDelegationsAction.SubstitutionDisplayType.SUBOU.toString()))
        {
            return findForUserOus(filters, userName, fromDate, pagination, true);
        }
        else
        {
            // Any other parameter value stops the search with an exception rather than falling
            // back to a scope.
            throw new ServiceException("Nieobsługiwana wartość parametru DelegationType: " + displayType);
        }
    }

    private CountedResult<Substitution> findForUser(Map<String, String> filters,
                                                    String userName,
                                                    String displayType,
                                                    LocalDate fromDate,
                                                    Pagination pagination)
    {
        SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
        //wyszukanie przypisanych bezpośrednio do użytkownika
        String substituted = filters.get("substituted");
        String substitute = filters.get("substitute");
        // When both names are filled in and neither is the current user, no matching row could
        // belong to the user, so an empty result is returned without a query; e.g. user u
        // searching substituted a and substitute b gets nothing.
        if (StringUtils.isNotBlank(substituted) && !substituted.equals(userName)
            && StringUtils.isNotBlank(substitute) && !substitute.equals(userName))
        {
            return new CountedResult<Substitution>();
        }
        // buildFilters, in a non-ALL scope, adds the current user as one side of the substitution.
        return sf.findByFilters(buildFilters(filters, userName, displayType, fromDate), pagination);
    }

    private CountedResult<Substitution> findForUserOus(Map<String, String> filters,
                                                       String userName,
                                                       LocalDate fromDate,
                                                       Pagination pagination,
                                                       boolean includeSubOus)
    {
        SubstitutionFinder sf = FinderFactory.getSubstitutionFinder();
        OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
        List<OrganizationalUnit> ous = new ArrayList<OrganizationalUnit>();
        //wyszukanie w jednostkach użytkownika
        if (includeSubOus)
        {
            // The sub-unit variant takes the units found for the user by the sub-unit lookup; the
            // other branch takes only the units the user belongs to.
            ous = ouFinder.getSubOrganizationalUnitsForUser(userName);
        }
        else
        {
            ous = ouFinder.findByUserName(userName);
        }

        // Only the unit IDs are needed, for the IN restrictions below.
        List<Long> ouIds = new ArrayList<Long>(ous.size());
        Iterator<OrganizationalUnit> iOu = ous.iterator();
        while (iOu.hasNext())
        {
            OrganizationalUnit ou = iOu.next();
            ouIds.add(ou.getId());
        }

        // A user with no units falls back to the USER scope, seeing only their own substitutions.
        if (CollectionUtils.isNotEmpty(ouIds))
        {
            DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
            Disjunction or = Restrictions.disjunction();

            //substituted
            dc.createAlias("substituted", "substituted");

            // Left outer joins keep a person without positions in the join; a row matches when
            // either side holds a position in one of the listed units.
            dc.createAlias("substituted.positions","substitutedPositions",JoinType.LEFT_OUTER_JOIN);
            dc.createAlias("substitutedPositions.organizationalUnit", "substitutedOu", JoinType.LEFT_OUTER_JOIN);
            or.add(Restrictions.in("substitutedOu.id", ouIds));

            //substitute
            dc.createAlias("substitute", "substitute");

            dc.createAlias("substitute.positions", "substitutePositions", JoinType.LEFT_OUTER_JOIN);
            dc.createAlias("substitutePositions.organizationalUnit", "substituteOu", JoinType.LEFT_OUTER_JOIN);
            or.add(Restrictions.in("substituteOu.id", ouIds));

            //role
            dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);

            dc.add(or);
            // The ALL type keeps the typed names literal; the unit disjunction takes the place of
            // the current-user restriction.
            GroupHibernateFilter gf = buildFilters(filters, userName,
                                                   UserDelegationsAction.SubstitutionDisplayType.ALL.toString(), fromDate);
            dc.add(gf.buildCriterion());

            // Loads both people and the role in the same query instead of fetching them one by one
            // later.
            dc.setFetchMode("substituted", FetchMode.JOIN);
            dc.setFetchMode("substitute", FetchMode.JOIN);
            dc.setFetchMode("role", FetchMode.JOIN);

            return sf.getCountedResult(dc, pagination);
        }

        return findForUser(filters, userName, UserDelegationsAction.SubstitutionDisplayType.USER.toString(),
                           fromDate, pagination);
    }

    /**
     * Zwraca kryteria wyszukania przekazań.
     */
    private GroupHibernateFilter buildFilters(Map<String, String> substitionsDataMap, String userName,
                                              String displayType, LocalDate fromDate)
    {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        // Every filter added to this group must hold for a row to match.
        filters.setLogicOperator(LogicOperator.AND);
        String sProcessDefId = substitionsDataMap.get("processDefId");
        String sRoleId = substitionsDataMap.get("roleId");
        String sSubstituted = substitionsDataMap.get("substituted");
        String sSubstitute = substitionsDataMap.get("substitute");
        String sStartDate = substitionsDataMap.get("startDate");
        String sFinishDate = substitionsDataMap.get("finishDate");

        buildFilter(filters, SubstitutionProperty.PROCESSDEFID, sProcessDefId);
        // A role is filtered only when the process is not the "*" wildcard; with process "*", any
        // role value is ignored.
        if (!sProcessDefId.equals("*") && !sRoleId.equals("*"))
        {
            buildFilter(filters, SubstitutionProperty.ROLE_ID, sRoleId);
        }

        buildDateFilter(filters, sStartDate, sFinishDate, fromDate);

        //wyszukanie dla JED użytkownika
        if (displayType.equals(UserDelegationsAction.SubstitutionDisplayType.ALL.toString()))
        {
            buildFilter(filters, SubstitutionProperty.SUBSTITUTED_USERNAME, sSubstituted);
            buildFilter(filters, SubstitutionProperty.SUBSTITUTE_USERNAME, sSubstitute);
        }
        else
        {
            //przypisane do użytkownika
            if (StringUtils.isBlank(sSubstituted) && StringUtils.isBlank(sSubstitute))
            {
                GroupHibernateFilter orUserFilters = new GroupHibernateFilter();
                orUserFilters.setLogicOperator(LogicOperator.OR);
                orUserFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTED_USERNAME.getProperty(),
                                        userName, FilterOperator.EQ));
                orUserFilters.addFilter(new SimpleHibernateFilter(SubstitutionProperty.SUBSTITUTE_USERNAME.getProperty(),
                                        userName, FilterOperator.EQ));
                filters.addFilter(orUserFilters);
            }
            else
            {
                // The blank side is filled with the current user; e.g. user u with substitute x
                // gives substituted u AND substitute x, while substitute u alone stays a single
                // filter on substitute.
                if (StringUtils.isBlank(sSubstituted) && !userName.equals(sSubstitute))
                {
                    sSubstituted = userName;
                }
                if (StringUtils.isBlank(sSubstitute) && !userName.equals(sSubstituted))
                {
                    sSubstitute = userName;
                }
                buildFilter(filters, SubstitutionProperty.SUBSTITUTED_USERNAME, sSubstituted);
                buildFilter(filters, SubstitutionProperty.SUBSTITUTE_USERNAME, sSubstitute);
            }
        }

        return filters;
    }

    private void buildDateFilter(GroupHibernateFilter filters, String sStartDate,
                                 String sFinishDate, LocalDate fromDate)
    {
        LocalDate startDate = null;
        LocalDate finishDate = null;

        if (StringUtils.isNotBlank(sStartDate))
        {
            // Both dates are parsed as ISO local dates; validateDate has already rejected bad
            // strings.
            startDate = new LocalDate(sStartDate);
        }
        if (StringUtils.isNotBlank(sFinishDate))
        {
            finishDate = new LocalDate(sFinishDate);
        }

        if (fromDate != null)
        {
            // The look-back bound only narrows the search; e.g. a 30-day period with a start 60
            // days back moves the start to 30 days back, while a later start is kept.
            if (startDate == null || startDate.isBefore(fromDate))
            {
                startDate = fromDate;
            }
        }

        //data początku
        if (startDate != null || finishDate != null)
        {
            //data końca jego przekazywania
            if (startDate != null)
            {
                GroupHibernateFilter orFinishDateFilters = new GroupHibernateFilter();
                orFinishDateFilters.setLogicOperator(LogicOperator.OR);
                orFinishDateFilters.addFilter(new SimpleHibernateFilter(
                                              SubstitutionProperty.FINISH_DATE.getProperty(),
                                              null, FilterOperator.ISNULL));//w przypadku braku określonej daty zakończenia
                orFinishDateFilters.addFilter(new SimpleHibernateFilter(
                                              SubstitutionProperty.FINISH_DATE.getProperty(),
                                              startDate.toDateTimeAtStartOfDay().getMillis(),
                                              FilterOperator.GE));
                filters.addFilter(orFinishDateFilters);
            }

            if (finishDate != null)
            {
                // Adding one day and comparing with less-than includes the whole finish day; both
                // bounds are local midnights in epoch milliseconds.
                filters.addFilter(new SimpleHibernateFilter(
                                  SubstitutionProperty.START_DATE.getProperty(),
                                  finishDate.plusDays(1).toDateTimeAtStartOfDay().getMillis(),
                                  FilterOperator.LT));//początek przekazania jego przekazywania
            }
        }
    }

    private void buildFilter(GroupHibernateFilter filters, SubstitutionProperty property,
                             Object value)
    {
        // Equality is the default operator for the form fields.
        buildFilter(filters, property, value, FilterOperator.EQ);
    }

    private void buildFilter(GroupHibernateFilter filters, SubstitutionProperty property,
                             Object value, FilterOperator op)
    {
        // Values that are not strings are added with the given operator as they are, without the
        // blank or wildcard checks.
        if (value instanceof String)
        {
            String sValue = (String)value;
            // A blank value or a lone "*" adds no filter, so that field does not restrict the
            // search.
            if (StringUtils.isNotBlank(sValue) && !sValue.equals("*"))
            {
                if (sValue.contains("*"))
                {
                    // Any "*" inside the value becomes the SQL wildcard "%", and the match
                    // switches to LIKE, ignoring op; e.g. "an*" gives LIKE "an%".
                    sValue = sValue.replace("*", "%");
                    filters.addFilter(new SimpleHibernateFilter(property.getProperty(), sValue,
                                                                FilterOperator.LIKE));
                }
                else
                {
                    filters.addFilter(new SimpleHibernateFilter(property.getProperty(), sValue, op));
                }
            }
        }
        else
        {
            filters.addFilter(new SimpleHibernateFilter(property.getProperty(), value, op));
        }
    }

    /**
     * Zwraca wartość parametru DelegationType.
     */
    private static String getDisplayType(boolean adminMode)
    {
        String displayType = SystemProperties.getString(DefinedSystemParameter.DELEGATION_TYPE);
        // Admins, or a missing parameter, always get the ALL scope.
        if (displayType == null || adminMode)
        {
            displayType = UserDelegationsAction.SubstitutionDisplayType.ALL.toString();
        }
        return displayType;
    }

    /**
     * Zwraca okres, za jaki mają być zwrócone przekazania.
     */
    private static LocalDate getSubstitutionsPeriod()
    {
        // An unset parameter means no lower date bound at all.
        Long period = SystemProperties.getLong(DefinedSystemParameter.SUBSTITUTIONS_PERIOD);
        if (period == null)
        {
            return null;
        }

        try
        {
            Integer days = period.intValue();
            LocalDate date = new LocalDate();
            // Counts back from today in the default time zone; e.g. a period of 30 gives the date
            // 30 days before today.
            date = date.minusDays(days);
            return date;
        }
        catch (NumberFormatException e)
        {
            throw new ServiceException("Parametr SubstitutionsPeriod ma nieprawidłową wartość.");
        }
    }


    /**
     * Sprawdza poprawność dat.
     */
    private boolean validateDate(String sStartDate, String sFinishDate, HttpServletRequest request)
    {
            // The finish date is checked only when the start date passed, so at most one format
            // message is set.
            boolean validDate = validateDateFormat(sStartDate, true, request);
            if (validDate)
            {
                validDate = validateDateFormat(sFinishDate, false, request);
            }

            // The order check needs both dates; equal dates pass, since only a finish strictly
            // before the start is rejected.
            if (validDate && StringUtils.isNotBlank(sStartDate) && StringUtils.isNotBlank(sFinishDate))
            {
            	LocalDateTime startDate = new LocalDateTime(sStartDate);
            	LocalDateTime finishDate = new LocalDateTime(sFinishDate);

                if (finishDate.isBefore(startDate))
                {
                    request.setAttribute("messageType", "error");
                    request.setAttribute("message", MessageHelper.
                            getMessage("substitution.finish.date.erlier.than.start"));
                    validDate = false;
                }
            }

            return validDate;
    }

    private boolean validateDateFormat(String date, boolean isStartDate,HttpServletRequest request)
    {
        try
        {
            if (StringUtils.isNotBlank(date))
            {
            	// Parsed only to test it, and the result is discarded; a blank value is treated as
            	// valid.
            	new LocalDateTime(date);
            }

            return true;
        }
        catch (IllegalFieldValueException ife)
        {
            request.setAttribute("messageType", "error");
            if (isStartDate)
            {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
            }
            else
            {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
            }
            return false;
        }
        catch (IllegalArgumentException iae)
        {
            // Other parse failures are reported as format errors, and the message is given the
            // expected pattern YYYY-MM-DD.
            request.setAttribute("messageType", "error");
            if (isStartDate)
            {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrectFormat",
                                                                         new Object[]{"YYYY-MM-DD"}));
            }
            else
            {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrectFormat",
                                                                         new Object[]{"YYYY-MM-DD"}));
            }
            return false;
        }
        catch (Exception e)
        {
            // Any other failure also gets the plain "incorrect date" message and false, so
            // validation never throws.
            request.setAttribute("messageType", "error");
            if (isStartDate)
            {
                request.setAttribute("message", MessageHelper.getMessage("substitution.start.date.incorrect"));
            }
            else
            {
                request.setAttribute("message", MessageHelper.getMessage("substitution.finish.date.incorrect"));
            }
            return false;
        }
    }
}
