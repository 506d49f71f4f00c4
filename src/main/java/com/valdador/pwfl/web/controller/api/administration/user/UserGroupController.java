/*
 * Spring controller under /groups for listing, searching, creating, updating, deleting and
 * exporting user groups, and for copying the members of one group into another. The query
 * endpoints build a Hibernate DetachedCriteria, count the matches with it, then add ordering and
 * fetch one page through UserGroupFinder. The extended variants also map each group to a GroupDto.
 * The changing endpoints first build an AuditBuilder, then run the full-administration rights
 * check, and store the resulting failure or success audit on the request attribute "audit".
 * Delete, update and import do their work inside a Hibernate transaction, and export reuses the
 * extended filtering without a page limit.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.valdador.pwfl.database.DBUtils.filtersFrom;
import static com.valdador.pwfl.i18n.MessageHelper.getMessage;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.datasource.rest.SortDto;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.dto.administration.GroupDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.util.JsonMessage;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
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
@RequestMapping("/groups")
public class UserGroupController {

    private static final Logger log = LoggerFactory.getLogger(UserGroupController.class);

    @Autowired
    private UserGroupFinder groupFinder;

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private UserService userService;

    @Autowired
    private ActivityRedirectionService activityRedirectionService;

    @Autowired
    private AuthorizationHelper authorizationHelper;

    /**
     * Used by delete and update; importFromGroupToGroup goes through the static
     * TransactionWrapper.get() instead.
     */
    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private ExportService exportService;

    /**
     * Matches names case-insensitively by prefix, so query "adm" finds "Admins". sortBy is
     * optional JSON sort input, and start and limit may be null; both are passed straight to the
     * finder.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "query")
    public CountedResult<UserGroup> getUserGroup(@RequestParam(required = false) String query,
                                                 @RequestParam(required = false) Integer start,
                                                 @RequestParam(required = false) Integer limit,
                                                 @RequestParam(required = false) String sortBy) {
        DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
        if (StringUtils.isNotBlank(query)) {
            dc.add(Restrictions.ilike("name", query, MatchMode.START));
        }
        // The total is taken before any orders are added, so the count reflects only the name
        // filter.
        Long total = groupFinder.count(dc);
        try {
            if (StringUtils.isNotBlank(sortBy)) {
                SortDto[] sorters = parseJson(sortBy);
                addOrders(sorters, dc);
            }
        } catch (Exception e) {
            // A bad sortBy is only logged and the list is returned unsorted. If parsing succeeded
            // but addOrders threw partway, the orders added before the failure stay on the
            // criteria.
            log.error("Couldn't add order to group list - error while parsing json.");
        }
        // Clears any projection on the criteria so that findByCriteria returns whole UserGroup
        // entities rather than a projected value.
        dc.setProjection(null);
        List<UserGroup> groups = groupFinder.findByCriteria(dc, start, limit);
        return new CountedResult<>(total, groups);
    }

    /**
     * Reads sortBy as a JSON array of SortDto. Malformed JSON, or JSON that is not an array,
     * throws, and the caller logs the error.
     */
    private SortDto[] parseJson(String sortBy) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(sortBy, SortDto[].class);
    }

    /**
     * Orders are appended in array order, so the first sorter is the primary sort key. Only a
     * direction equal to "DESC" in any case sorts descending: "desc" is descending, while "down"
     * is ascending. A null direction throws a NullPointerException, which getUserGroup catches.
     */
    private void addOrders(SortDto[] sorters, DetachedCriteria dc) {
        for (SortDto sorter : sorters) {
            if (sorter.getDirection().equalsIgnoreCase("DESC")) {
                dc.addOrder(Order.desc(sorter.getProperty()));
            } else {
                dc.addOrder(Order.asc(sorter.getProperty()));
            }
        }
    }

    /**
     * Takes a group name, not an id, and returns true when at least one activity redirection
     * targets that group.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.GET, value = "isGroupInRedirections")
    public boolean isGroupInRedirections(@RequestParam String group) {
        List<ActivityRedirection> redirections = activityRedirectionService.getRedirectionsToGroup(group);
        return redirections.size() > 0;
    }

    /**
     * Filtering is delegated to DBUtils.filtersFrom, and start and limit are required. Sorting
     * defaults to name ascending.
     */
    @ResponseBody
    @RequestMapping("query/extended")
    public CountedResult<GroupDto> queryExtended(
            @RequestParam(required = false, defaultValue = "") String nameQuery,
            @RequestParam(required = false, defaultValue = "") String descriptionQuery,
            @RequestParam Integer start, @RequestParam Integer limit,
            @RequestParam(required = false, defaultValue = "name") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        // The count and the fetch each get their own criteria object, because fetchGroups adds an
        // order to the criteria it receives. Sharing one object would leave that order on the
        // criteria used for counting.
        long count = groupFinder.count(createCriteria(nameQuery, descriptionQuery));
        DetachedCriteria criteria = createCriteria(nameQuery, descriptionQuery);
        return new CountedResult<>(count,
                fetchGroups(start, limit, sortBy, sortDirection, criteria));
    }

    /**
     * Unlike queryExtended, both fields are matched as case-insensitive substrings after trimming.
     * For example, nameQuery " min " matches "Admins", and both filters must hold.
     */
    @ResponseBody
    @RequestMapping("query/extended/ilike")
    public CountedResult<GroupDto> queryExtendedIlike(
            @RequestParam(required = false, defaultValue = "") String nameQuery,
            @RequestParam(required = false, defaultValue = "") String descriptionQuery,
            @RequestParam Integer start, @RequestParam Integer limit,
            @RequestParam(required = false, defaultValue = "name") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {

        long count = groupFinder.count(createIlikeCriteria(nameQuery, descriptionQuery));
        DetachedCriteria criteria = createIlikeCriteria(nameQuery, descriptionQuery);
        return new CountedResult<>(count,
                fetchGroups(start, limit, sortBy, sortDirection, criteria));
    }

    /**
     * Adds an order to the caller's criteria, so each criteria object should be passed here only
     * once. sortBy is used directly as a UserGroup property name. Any direction other than ASC
     * sorts descending, and each fetched group is converted with GroupDto.fromDomain.
     */
    private List<GroupDto> fetchGroups(Integer start, Integer limit, String sortBy,
                                       SortDirection sortDirection, DetachedCriteria criteria) {
        criteria.addOrder(sortDirection == SortDirection.ASC
                ? Order.asc(sortBy)
                : Order.desc(sortBy));
        return groupFinder.findByCriteria(criteria, start, limit)
                .stream()
                .map(GroupDto::fromDomain)
                .collect(toList());
    }

    /**
     * When both queries are blank, the conjunction is empty and every group matches.
     */
    private DetachedCriteria createIlikeCriteria(String nameQuery, String descriptionQuery) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserGroup.class);
        Junction and = Restrictions.conjunction();
        if (isNotBlank(nameQuery)) {
            and.add(Restrictions.ilike("name", nameQuery.trim(), MatchMode.ANYWHERE));
        }
        if (isNotBlank(descriptionQuery)) {
            and.add(Restrictions.ilike("description", descriptionQuery.trim(), MatchMode.ANYWHERE));
        }
        criteria.add(and);
        return criteria;
    }

    /**
     * The name and description filters are built by DBUtils.filtersFrom, which defines their
     * matching rules. The callers default both queries to "", because ImmutableMap.of rejects null
     * values.
     */
    private DetachedCriteria createCriteria(String nameQuery, String descriptionQuery) {
        DetachedCriteria criteria = DetachedCriteria.forClass(UserGroup.class);
        filtersFrom(ImmutableMap.of("name", nameQuery,
                "description", descriptionQuery)).forEach(filter -> criteria.add(filter.buildCriterion()));
        return criteria;
    }

    /**
     * The audit parameters are built before the rights check so that even a refused call can be
     * audited. The description is defaulted to "" because ImmutableMap.of rejects null values.
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.POST)
    public JsonMessage create(HttpServletRequest request, @RequestBody GroupDto groupDto) {
        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_ADD_GROUP)
                .params(ImmutableMap.of(
                        "groupName", groupDto.getName(),
                        "groupDescr", StringUtils.defaultString(groupDto.getDescription())));
        // The callback records a failure audit. What happens when rights are missing is decided by
        // AuthorizationHelper.
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
        UserGroup group = new UserGroup(groupDto.getName());
        group.setDescription(groupDto.getDescription());
        // A duplicate name does not propagate as an exception. It yields a failure audit and a
        // JsonMessage with success false and the localized "group exists" message.
        try {
            userService.createGroup(group);
        } catch (GroupAlreadyExistException e) {
            request.setAttribute("audit", builder.buildFailure());
            return new JsonMessage(false, getMessage("Taka_grupa_juz_istnieje"));
        }
        request.setAttribute("audit", builder.buildSuccess());
        return new JsonMessage();
    }

    /**
     * The group is loaded by id first only to get its name. The audit record and all of the
     * deletion steps use the name, not the id.
     */
    @ResponseBody
    @RequestMapping(value = "{groupId}", method = RequestMethod.DELETE)
    public JsonMessage delete(HttpServletRequest request, @PathVariable Long groupId) {
        UserGroup group = userService.getGroup(groupId);
        String groupName = group.getName();
        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_DELETE_GROUP)
                .params(ImmutableMap.of("groupId", groupName));
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));

        // Every deletion step runs in the same Hibernate session. Any exception records a failure
        // audit and is rethrown wrapped in a RuntimeException.
        JsonMessage result = transactionWrapper.doInHibernateTransaction(session -> {
            try {
                // This refuses the delete if any member has at most one group. For example, a user
                // who belongs only to this group blocks the delete, while a user in this group and
                // one other does not.
                boolean userInOnlyOneGroup = userFinder.findByGroup(groupName).stream()
                        .anyMatch(user -> user.getGroups().size() <= 1);
                if (userInOnlyOneGroup) {
                    request.setAttribute("audit", builder.buildFailure());
                    return new JsonMessage(false, getMessage("group.delete.warning.user_only_in_this_group"));
                } else {
                    // Removes the group and then, by group name, its "System" rights, calendar
                    // shares, report protections, search-view protections and group notification
                    // recipients.
                    userService.deleteGroup(groupName);
                    Authorization.deleteRight(session,"System",groupName,true);
                    DBManagement dbm = new DBManagement();
                    dbm.deleteUserCalendarShareByShareUserId(groupName, session);
                    dbm.deleteReportProtectionByShareUserId(groupName,true,session);
                    dbm.deleteUserSearchViewProtectionByShareUserId(groupName,true,session);
                    dbm.deleteNotificationRecipientById("group", groupName, session);
                    return new JsonMessage();
                }
            } catch (Exception ex) {
                request.setAttribute("audit", builder.buildFailure());
                throw new RuntimeException(ex);
            }
        });
        // The refusal path has already stored a failure audit, so success is recorded only for a
        // successful result.
        if (result.isSuccess()) {
            request.setAttribute("audit", builder.buildSuccess());
        }
        return result;
    }

    /**
     * Loads the group by the DTO id inside the transaction and overwrites both its name and
     * description. A null description is stored as null, and only the audit parameter is defaulted
     * to "".
     */
    @ResponseBody
    @RequestMapping(method = RequestMethod.PUT)
    public JsonMessage update(HttpServletRequest request, @RequestBody GroupDto groupDto) {
        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_UPDATE_GROUP)
                .params(ImmutableMap.of(
                            "groupName", groupDto.getName(),
                            "groupDescr", StringUtils.defaultString(groupDto.getDescription())));
        authorizationHelper.assertFullAdministrationRights(() -> request.setAttribute("audit", builder.buildFailure()));
        JsonMessage result = transactionWrapper.doInHibernateTransaction(session -> {
            try{
                UserGroup group = userService.getGroup(groupDto.getId());
                group.setName(groupDto.getName());
                group.setDescription(groupDto.getDescription());
                userService.updateGroup(group);
                return new JsonMessage();
            } catch (Exception ex) {
                request.setAttribute("audit", builder.buildFailure());
                throw new RuntimeException(ex);
            }
        });
        // This line is reached only when the transaction lambda did not throw. When it does throw,
        // the failure audit set inside the lambda stays on the request.
        request.setAttribute("audit", builder.buildSuccess());
        return result;
    }

    /**
     * Adds every member of the base group to the target group by user name. targetGroupId has no
     * annotation, but Spring still binds it from the request parameter of the same name, and both
     * group names are resolved before the rights check for the audit record.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "users/importFromGroup", method = RequestMethod.POST)
    public void importFromGroupToGroup(HttpServletRequest request,  @RequestParam Long baseGroupId, Long targetGroupId) {
        String baseGroupName = groupFinder.get(baseGroupId).getName();
        String targetGroupName = groupFinder.get(targetGroupId).getName();
        AuditBuilder builder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_IMPORT_USERS_FROM_GROUP_TO_GROUP)
                .params(ImmutableMap.of("baseGroupName", baseGroupName, "targetGroupName", targetGroupName));
        authorizationHelper.assertFullAdministrationRights(() ->
                request.setAttribute("audit", builder.buildFailure()));

        TransactionWrapper.get().doInHibernateTransaction(addUserSession -> {
            try {
                // Re-reads the base group inside the transaction and iterates its users collection
                // there.
                for (User user : groupFinder.get(baseGroupId).getUsers()) {
                    userService.addUserToGroup(user.getUserName(), targetGroupName);
                }
            } catch (Exception ex) {
                request.setAttribute("audit", builder.buildFailure());
                throw new RuntimeException(ex);
            }
        });
        request.setAttribute("audit", builder.buildSuccess());
    }

    /**
     * Applies the same filters and sorting as queryExtended, but with no paging: it fetches from
     * offset 0 with a limit of Integer.MAX_VALUE. The export has two localized columns, name and
     * description, under a localized title.
     */
    @RequestMapping("export/{extension}")
    public void export(HttpServletResponse response,
                       @PathVariable String extension,
                       @RequestParam(required = false, defaultValue = "") String nameQuery,
                       @RequestParam(required = false, defaultValue = "") String descriptionQuery,
                       @RequestParam(required = false, defaultValue = "name") String sortBy,
                       @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws IOException {
        DetachedCriteria criteria = createCriteria(nameQuery, descriptionQuery);
        List<GroupDto> groups = fetchGroups(0, Integer.MAX_VALUE, sortBy, sortDirection, criteria);
        List<ExportColumn> columns = asList(ExportColumnBuilder.create()
                        .name(getMessage("Nazwa"))
                        .data(groups)
                        .by(GroupDto::getName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(getMessage("Opis"))
                        .data(groups)
                        .by(GroupDto::getDescription)
                        .build());
        ExportModel model = ExportModel.builder()
                .title(getMessage("Grupy"))
                .columns(columns)
                .build();
        // The path value is upper-cased and must match an ExportExtension constant name. Otherwise
        // valueOf throws IllegalArgumentException before any header is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // The generic binary type and the attachment disposition make the browser download the
        // file as export.<extension> instead of displaying it.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

}
