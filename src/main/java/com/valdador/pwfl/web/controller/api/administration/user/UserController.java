/*
 * Serves the user administration endpoints under /users: searching users with paging and sorting,
 * listing users by role filters or by group, adding a user to a group or removing them from one,
 * and exporting a group's members as a downloadable file. Read endpoints build Hibernate criteria
 * or a Sorter and hand them to UserFinder. Group membership changes resolve names through
 * UserService and store an audit record in the request attribute "audit". A user's UserInfoCache
 * entry is cleared after each successful change, and removal runs inside a Hibernate transaction.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.datasource.rest.SortDto;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/users")
public class UserController {

    private static final Logger log = LoggerFactory.getLogger(UserController.class);

    @Autowired
    private UserFinder userFinder;
    @Autowired
    private UserService userService;
    @Autowired
    private AuthorizationHelper authorizationHelper;
    @Autowired
    private TransactionWrapper transactionWrapper;
    @Autowired
    private ExportService exportService;

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "query")
    public CountedResult<User> getUsers(
            @RequestParam(required = false) String query,
            @RequestParam(required = false) String firstNameQuery,
            @RequestParam(required = false) String lastNameQuery,
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false) String sortBy) {
        // The same criteria object serves both the count and the page fetch, so the total reflects
        // the filters but ignores start and limit.
        DetachedCriteria criteria = createQueryCriteria(query, firstNameQuery, lastNameQuery);
        // The count is taken before any orders are added, because ordering does not change the
        // number of matches.
        Long total = userFinder.count(criteria);

        // A malformed sort string does not fail the request; the error is logged without its
        // detail. The page is then returned unsorted, or with whatever orders were added before
        // the failure.
        try {
            if (StringUtils.isNotBlank(sortBy)) {
                SortDto[] sorters = parseJson(sortBy);
                addOrders(sorters, criteria);
            }
        } catch (Exception e) {
            log.error("Couldn't add order to user list - error while parsing json.");
        }
        // Clears any projection on the shared criteria before the entity fetch, because the same
        // object was just passed to count.
        criteria.setProjection(null);

        List<User> users = userFinder.findByCriteria(criteria, start, limit);

        return new CountedResult<User>(total, users);
    }

    /**
     * Both name parameters must be present, even if blank, to switch to AND matching. Example:
     * query "ann", firstNameQuery "x" and no lastNameQuery picks OR mode, where firstNameQuery is
     * silently ignored.
     */
    private DetachedCriteria createQueryCriteria(String query, String firstNameQuery, String lastNameQuery) {
        Boolean firstOrLastNameQueryNull = firstNameQuery == null || lastNameQuery == null;
        if (firstOrLastNameQueryNull) {
            return createOrCriteria(query);
        }

        return createAndCriteria(query, firstNameQuery, lastNameQuery);
    }

    /**
     * Case-insensitive OR search: userName may contain the term anywhere, while first and last
     * names must start with it. Example: "an" matches userName "jan" and firstName "Anna". A blank
     * query adds no restriction and matches every user.
     */
    private DetachedCriteria createOrCriteria(String query) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        if (StringUtils.isNotBlank(query)) {
            Disjunction or = Restrictions.disjunction();
            or.add(Restrictions.ilike("userName", query, MatchMode.ANYWHERE));
            or.add(Restrictions.ilike("firstName", query, MatchMode.START));
            or.add(Restrictions.ilike("lastName", query, MatchMode.START));
            criteria.add(or);
        }
        return criteria;
    }

    /**
     * Every non-blank term must match, each as a case-insensitive substring of its own field. When
     * all three are blank, the conjunction stays empty and every user matches.
     */
    private DetachedCriteria createAndCriteria(String query, String firstNameQuery, String lastNameQuery) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        Junction and = Restrictions.conjunction();
        if (StringUtils.isNotBlank(query)) {
            and.add(Restrictions.ilike("userName", query, MatchMode.ANYWHERE));
        }

        if (StringUtils.isNotBlank(firstNameQuery)) {
            and.add(Restrictions.ilike("firstName", firstNameQuery, MatchMode.ANYWHERE));
        }

        if (StringUtils.isNotBlank(lastNameQuery)) {
            and.add(Restrictions.ilike("lastName", lastNameQuery, MatchMode.ANYWHERE));
        }
        criteria.add(and);
        return criteria;
    }

    /**
     * Expects a JSON array of SortDto, for example [{"property":"lastName","direction":"DESC"}]. A
     * single object instead of an array fails here.
     */
    private SortDto[] parseJson(String sortBy) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(sortBy, SortDto[].class);
    }

    /**
     * Orders are added in array order, so the first entry is the primary sort key. Entries with a
     * blank property are skipped. Any direction other than "DESC" (in any case) sorts ascending,
     * e.g. "desc" is descending and "down" is ascending.
     */
    private void addOrders(SortDto[] sorters, DetachedCriteria dc) {
        for (SortDto sorter : sorters) {
            if (StringUtils.isNotBlank(sorter.getProperty())) {
                if (sorter.getDirection().equalsIgnoreCase("DESC")) {
                    dc.addOrder(Order.desc(sorter.getProperty()));
                } else {
                    dc.addOrder(Order.asc(sorter.getProperty()));
                }
            }
        }
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST, value = "by/roles")
    public List<User> getUsers(@RequestBody List<RoleFilter> filters) {
        // Role filtering is delegated entirely to UserFinder, with no paging or count.
        return userFinder.findByRoles(filters);
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "by/group")
    public CountedResult<User> getUsers(@RequestParam Long groupId,
                                        @RequestParam(required = false) Integer start,
                                        @RequestParam(required = false) Integer limit,
                                        @RequestParam(required = false, defaultValue = "userName") String sortBy,
                                        @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // The group is looked up by id only to get its name, since UserFinder filters by group
        // names. Without sortBy and sortDirection the result is ordered by userName ascending.
        UserGroup group = userService.getGroup(groupId);
        String groupName = group.getName();
        return userFinder.findByGroups(Collections.singletonList(groupName), new Sorter(sortBy, sortDirection), start, limit);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(method = RequestMethod.POST, value = "group/attach")
    public void attachToGroup(HttpServletRequest request,
                              @RequestParam Long groupId,
                              @RequestParam Long userId) throws GroupNotFoundException {
        // Names are resolved before the audit builder is created, so the audit params under keys
        // "groupId" and "userId" hold names, not ids.
        String groupName = userService.getGroup(groupId).getName();
        String userName = userService.getUser(userId).getUserName();

        AuditBuilder builder =
                AuditBuilder.getInstance()
                        .type(AuditTypes.AUDIT_ADD_USER_TO_GROUP)
                        .params(ImmutableMap.of("groupId", groupName, "userId", userName));
        // The callback passed to the rights check stores a failure audit record, so a rejected
        // attempt is still audited.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));

        // Any Throwable from the add or the cache clear replaces the audit attribute with a
        // failure and is rethrown. The success record is only set after both steps complete.
        try {
            userService.addUserToGroup(userName, groupName);
            // Drops the cached info for this user so later reads reflect the new group.
            UserInfoCache.get().clear(userName);
        } catch (Throwable ex) {
            request.setAttribute("audit", builder.buildFailure());
            throw ex;
        }
        request.setAttribute("audit", builder.buildSuccess());
    }

    @ResponseBody
    @RequestMapping(method = RequestMethod.POST, value = "group/detach")
    public JsonMessage detachFromGroup(HttpServletRequest request,
                                       @RequestParam Long groupId,
                                       @RequestParam Long userId) {
        String groupName = userService.getGroup(groupId).getName();
        String userName = userService.getUser(userId).getUserName();

        AuditBuilder builder =
                AuditBuilder.getInstance()
                        .type(AuditTypes.AUDIT_DELETE_USER_FROM_GROUP)
                        .params(ImmutableMap.of("groupId", groupName, "userId", userName));
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));

        try {
            JsonMessage result = transactionWrapper.doInHibernateTransaction((Session session) -> {
                // The user is re-read inside the transaction, and a user in at most one group is
                // refused so they never end up with none. Example: a user in only group A gets
                // success=false with the "user.detachlastgroup" message, nothing is removed, and a
                // failure is audited.
                if (userService.getUser(userId).getGroups().size() <= 1) {
                    return new JsonMessage(false, MessageHelper.getMessage("user.detachlastgroup"));
                } else {
                    userService.removeUserFromGroup(userName, groupName);
                    UserInfoCache.get().clear(userName);
                    return new JsonMessage();
                }
            });
            // The audit outcome mirrors the returned message, so a refused last-group detach is
            // audited as a failure.
            request.setAttribute("audit", result.isSuccess() ? builder.buildSuccess() : builder.buildFailure());
            return result;
        } catch (Throwable ex) {
            request.setAttribute("audit", builder.buildFailure());
            // The client receives the exception's message as the failure text.
            return new JsonMessage(false, ex.getMessage());
        }
    }

    @RequestMapping("export/fromGroup/{extension}")
    public void exportFromGroup(HttpServletResponse response,
                                @PathVariable String extension,
                                @RequestParam Long groupId,
                                @RequestParam(required = false, defaultValue = "userName") String sortBy,
                                @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        UserGroup group = userService.getGroup(groupId);
        String groupName = group.getName();
        // Start 0 and limit Integer.MAX_VALUE fetch the whole group in one page. Ordering follows
        // the same sortBy and sortDirection defaults as the by/group listing.
        List<User> users = userFinder.findByGroups(Collections.singletonList(groupName), new Sorter(sortBy, sortDirection), 0, Integer.MAX_VALUE)
                .getData();

        // Each column receives the full user list and a getter, giving three columns (userName,
        // firstName, lastName) in that order. The header names come from message keys.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwa")).data(users).by(User::getUserName).build(),
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Imie")).data(users).by(User::getFirstName).build(),
                ExportColumnBuilder.create().name(MessageHelper.getMessage("Nazwisko")).data(users).by(User::getLastName).build()
        );

        ExportModel model = ExportModel.builder()
                .title(MessageHelper.getMessage("Uzytkownicy"))
                .columns(columns)
                .build();

        // The path segment is upper-cased and must equal an ExportExtension constant name, e.g.
        // "xlsx" becomes "XLSX". An unknown value throws IllegalArgumentException before any
        // header is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        // Headers are set before the output stream is obtained and written, because they cannot
        // change once the body starts. The file is always named "export." plus the enum's
        // extension.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

}
