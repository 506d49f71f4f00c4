package com.talrarex.database;

import com.talrarex.servlet.packages.filter.Filter;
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

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.Package;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;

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

    public void deleteUserCalendarShareByShareUserId(String shareUserId, Session session) {
        delete(session, "delete from pwfl_calendar_share where sharedUser = ?1", shareUserId);
    }

    public void deleteReportProtectionByShareUserId(String userId, boolean isGroup, Session session) {
        delete(session, "delete from pwfl_report_protection where userId = ?1 and isGroup = ?2", userId, isGroup);
    }

    public void deleteUserSearchViewProtectionByShareUserId(String userId, boolean isGroup, Session session) {
        delete(session, "delete from pwfl_search_view_protection where userId = ?1 and isGroup = ?2", userId, isGroup);
    }

    public void deleteNotificationRecipientById(String type, String id, Session session) {
        delete(session, "delete from pwfl_notification_recipient where recipientType = ?1 and recipientId = ?2", type, id);
    }

    private void delete(Session session, String sql, Object... params) {
        NativeQuery<?> query = session.createNativeQuery(sql);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        query.executeUpdate();
    }
}
