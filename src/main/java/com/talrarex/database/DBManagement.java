package com.talrarex.database;

import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Reads and writes the application's tables with JDBC, on the application's data source.
 */
public class DBManagement {

    private static final Logger log = Logger.getLogger(DBManagement.class);

    public DBManagement() {
    }

    public DBManagement(HttpServletRequest request) {
    }

    protected Connection connect() throws SQLException {
        return SpringContext.getBean(DataSource.class).getConnection();
    }

    public DomainTable getDomain(String id) {
        ArrayList<DomainTable> domains = domains("select id, domainName from pwfl_domain where id = ?", id);
        return domains.isEmpty() ? null : domains.get(0);
    }

    public ArrayList<DomainTable> GetAllDomains() {
        return domains("select id, domainName from pwfl_domain order by id");
    }

    private ArrayList<DomainTable> domains(String sql, Object... params) {
        ArrayList<DomainTable> domains = new ArrayList<>();
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    domains.add(new DomainTable(rs.getString(1), rs.getString(2)));
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return domains;
    }

    /** The columns of the processes of a package version, named as the process grid names its fields. */
    private static final List<String> PROCESS_FIELDS = Arrays.asList("id", "processdefinitionid", "procdefid", "name", "description",
            "state", "created", "started", "laststatetime");

    /**
     * The processes of the package version, filtered, sorted by the (quoted) column and paged when
     * start and limit are given.
     */
    public static List<Map<String, Object>> getCreatedProcessesForPackage(Package pack, Integer start, Integer limit, String sortDir,
            String sortColumn, List<Filter> filters) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = processes("select *", pack, filters, params);
        if (sortColumn != null) {
            sql.append(" order by ").append(sortColumn).append("DESC".equalsIgnoreCase(sortDir) ? " desc" : " asc");
        }
        if (start != null && limit != null) {
            sql.append(" limit ? offset ?");
            params.add(limit);
            params.add(start);
        }
        return query(sql.toString(), params.toArray());
    }

    public static Long getCreatedProcessesForPackageCount(Package pack, List<Filter> filters) {
        List<Object> params = new ArrayList<>();
        return (Long) query(processes("select count(*) c", pack, filters, params).toString(), params.toArray()).get(0).get("c");
    }

    private static StringBuilder processes(String select, Package pack, List<Filter> filters, List<Object> params) {
        StringBuilder sql = new StringBuilder(select).append(" from (select p.id \"id\", d.processDefinitionId \"processdefinitionid\","
                + " d.processDefinitionId \"procdefid\", p.name \"name\", p.description \"description\", p.state \"state\","
                + " p.created \"created\", p.started \"started\", p.lastStateTime \"laststatetime\" from pwfl_process p"
                + " join pwfl_process_definition d on d.id = p.processDefinition_id where d.packageId = ? and d.packageVersion = ?) t where 1 = 1");
        params.add(pack.getId());
        params.add(pack.getInternalVersion());
        for (Filter filter : filters) {
            String field = filter.getField().toLowerCase();
            if (!PROCESS_FIELDS.contains(field)) {
                throw new IllegalArgumentException("No process field " + field);
            }
            sql.append(" and ").append(filter.condition("\"" + field + "\""));
            params.addAll(filter.getValues());
        }
        return sql;
    }

    public boolean isCalendarShareExists(String ownerId, String sharedUser, boolean isGroup) {
        return !query("select id from pwfl_calendar_share where ownerId = ? and sharedUser = ? and groupShare = ?", ownerId, sharedUser, isGroup).isEmpty();
    }

    public void addUserCalendarShare(CalendarShareTable share) {
        execute("insert into pwfl_calendar_share (ownerId, sharedUser, groupShare) values (?, ?, ?)", share.getOwnerId(), share.getSharedUser(),
                share.isGroupShare());
    }

    /** The shares of the owner's calendar. */
    public ArrayList<CalendarShareTable> GetAllUserCalendarShare(String ownerId) {
        return calendarShares("ownerId", ownerId);
    }

    /** The shares of calendars with the user or group. */
    public ArrayList<CalendarShareTable> GetUserSharedCalendars(String sharedUser) {
        return calendarShares("sharedUser", sharedUser);
    }

    private ArrayList<CalendarShareTable> calendarShares(String column, String name) {
        ArrayList<CalendarShareTable> shares = new ArrayList<>();
        for (Map<String, Object> row : query("select * from pwfl_calendar_share where " + column + " = ? order by id", name)) {
            shares.add(new CalendarShareTable((Long) row.get("id"), (String) row.get("ownerid"), (String) row.get("shareduser"),
                    (Boolean) row.get("groupshare")));
        }
        return shares;
    }

    /** A setting of the process definition (or of its activity, when one is named), or null. */
    public String GetProcessData(String processDefId, String activityDefId, String key) {
        List<Map<String, Object>> rows = query("select dataValue from pwfl_process_data where processDefId = ? and activityDefId = ? and dataKey = ?",
                processDefId, activityDefId, key);
        return rows.isEmpty() ? null : (String) rows.get(0).get("datavalue");
    }

    /** The names of the fixed criteria of the advanced search, in their form slots 0-19. */
    public static final List<String> ADVANCE_SEARCH_FIXED = Arrays.stream(AdvanceProcessSearch.Column.values()).map(Enum::name)
            .collect(Collectors.toList());

    /** The saved search view with its variables, or null. */
    public UserSearchViewTable getUserSearchView(String viewId) {
        List<Map<String, Object>> rows = query("select * from pwfl_user_search_view where id = ?", viewId);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> v = rows.get(0);
        List<UserSearchViewTable.ViewVariable> variables = new ArrayList<>();
        for (Map<String, Object> r : query("select * from pwfl_user_search_view_variable where view_id = ? order by idx", viewId)) {
            variables.add(new UserSearchViewTable.ViewVariable((String) r.get("name"), (String) r.get("varvalue"), (String) r.get("value2"),
                    (String) r.get("active"), (Integer) r.get("columnposition")));
        }
        return new UserSearchViewTable((Long) v.get("id"), (String) v.get("username"), (String) v.get("viewname"), (String) v.get("viewdescr"),
                (String) v.get("showformonresult"), (String) v.get("showsearchresultonresult"), variables);
    }

    /**
     * One page (pageSize 0: all) of the processes, or of the activities when a task criterion is set,
     * that match the variables; hands the count query back in countQueryOut.
     */
    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int pageSize, int offset,
            int sortOrderType, String sortColumnName, Vector countQueryOut, boolean checkRights, boolean export, HttpServletRequest request,
            boolean unusedA, boolean unusedB, Long viewId) {
        AdvanceProcessSearch search = new AdvanceProcessSearch(variables, userName, checkRights);
        countQueryOut.clear();
        countQueryOut.add(search.countQuery());
        return search.page(pageSize, offset, sortOrderType, sortColumnName);
    }

    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int pageSize, int offset,
            int sortOrderType, String sortColumnName, Vector countQueryOut, boolean checkRights, boolean export, HttpServletRequest request,
            Long viewId) {
        return AdavanceProcessSearch(variables, userName, pageSize, offset, sortOrderType, sortColumnName, countQueryOut, checkRights, export,
                request, false, false, viewId);
    }

    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int pageSize, int offset,
            int sortOrderType, String sortColumnName, Vector countQueryOut, boolean checkRights, HttpServletRequest request, Long viewId) {
        return AdavanceProcessSearch(variables, userName, pageSize, offset, sortOrderType, sortColumnName, countQueryOut, checkRights, false,
                request, viewId);
    }

    /** The number of rows of the count query that AdavanceProcessSearch handed back for these variables. */
    public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, String countQuery) {
        AdvanceProcessSearch search = new AdvanceProcessSearch(variables, userName, countQuery.contains(AdvanceProcessSearch.RIGHTS));
        return ((Long) query(countQuery, search.params()).get(0).get("c")).intValue();
    }

    /** The rows the query finds, by lower-case column label. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        return run(sql, params, statement -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    public static int execute(String sql, Object... params) {
        return run(sql, params, PreparedStatement::executeUpdate);
    }

    private static <T> T run(String sql, Object[] params, StatementCall<T> call) {
        try (Connection connection = SpringContext.getBean(DataSource.class).getConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return call.call(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface StatementCall<T> {
        T call(PreparedStatement statement) throws SQLException;
    }
}
