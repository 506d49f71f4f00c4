/*
 * Holds the application's SQL, most of it run through run, which opens a connection from DBUtils,
 * binds the parameters by position and closes both again on each call. rows maps each row to an
 * object, query to a map keyed by lower-case column label, and execute returns the update count.
 * An SQLException leaves any of them as an IllegalStateException. Document-set lookups go through
 * Hibernate via TransactionWrapper. The delete methods at the end run in a Session the caller
 * passes in, so they join its transaction. Document searches are left to DocumentSearch and the
 * advanced process search to AdvanceProcessSearch.
 */
package com.talrarex.database;

import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.persistence.links.LinkDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.database.DBUtils;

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

    /**
     * Neither constructor keeps any state; every method works on fresh connections, so one
     * instance is as good as another.
     */
    public DBManagement(HttpServletRequest request) {
    }

    /**
     * Null when no domain has the id.
     */
    public DomainTable getDomain(String id) {
        ArrayList<DomainTable> domains = domains("select id, domainName from pwfl_domain where id = ?", id);
        return domains.isEmpty() ? null : domains.get(0);
    }

    public ArrayList<DomainTable> GetAllDomains() {
        return domains("select id, domainName from pwfl_domain order by id");
    }

    private ArrayList<DomainTable> domains(String sql, Object... params) {
        // Columns are read by position, in the order of the select list.
        return rows(sql, rs -> new DomainTable(rs.getString(1), rs.getString(2)), params);
    }

    /** a row of a result set as an object */
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * The mapper is called once per row in result order; the result set is closed here, the
     * statement and connection by run.
     */
    private static <T> ArrayList<T> rows(String sql, RowMapper<T> mapper, Object... params) {
        return run(sql, params, statement -> {
            ArrayList<T> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.map(rs));
                }
            }
            return rows;
        });
    }

    /**
     * Null for an empty list, so the single-row lookups return null when nothing matches.
     */
    private static <T> T first(ArrayList<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    // --- archive: classes, indexes, actions, document sets ("links")

    private static final String INDEX_COLUMNS = "select id, name, type, description, docClassId from pwfl_docclass_index";

    /**
     * The positions follow the column order of INDEX_COLUMNS; changing one means changing both.
     */
    private static IndexTable index(ResultSet rs) throws SQLException {
        return new IndexTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
    }

    /**
     * Positions follow CONNECTION_COLUMNS; getLong gives 0 for an SQL null.
     */
    private static LinkConnectionTable connection(ResultSet rs) throws SQLException {
        LinkConnectionTable connection = new LinkConnectionTable();
        connection.setId(rs.getLong(1));
        connection.setLinkId(rs.getLong(2));
        connection.setLinkIndexId(rs.getLong(3));
        connection.setDocClassId(rs.getLong(4));
        connection.setIndexId(rs.getLong(5));
        return connection;
    }

    private static final String CONNECTION_COLUMNS = "select id, linkId, linkIndexId, docClassId, indexId from pwfl_link_connection";

    public DocClassTable getDocClassByName(String name) {
        return first(rows("select id, name from pwfl_docclass where name = ?", rs -> new DocClassTable(rs.getLong(1), rs.getString(2)), name));
    }

    /**
     * A non-numeric id makes Long.valueOf throw NumberFormatException before any query runs.
     */
    public static IndexTable getIndex(String indexId) {
        return first(rows(INDEX_COLUMNS + " where id = ?", DBManagement::index, Long.valueOf(indexId)));
    }

    public IndexTable getIndexByNameInDocClass(String docClassId, String indexName) {
        return first(rows(INDEX_COLUMNS + " where docClassId = ? and name = ?", DBManagement::index, Long.valueOf(docClassId), indexName));
    }

    /** the indexes of a class, in their order */
    public static ArrayList<IndexTable> getIndecies(String docClassId) {
        return rows(INDEX_COLUMNS + " where docClassId = ? order by id", DBManagement::index, Long.valueOf(docClassId));
    }

    /**
     * The class's actions in id order.
     */
    public static ArrayList<ActionTable> GetAllActions(String docClassId) {
        return rows("select id, actionName, actionType, actionValue2, docClassId from pwfl_docclass_action where docClassId = ? order by id",
                rs -> new ActionTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)), Long.valueOf(docClassId));
    }

    /** deletes an index with its patterns and the files' values of it */
    public void deleteIndex(String indexId) {
        // Pattern rows and the files' values of the index go before the index row itself.
        Long id = Long.valueOf(indexId);
        execute("delete from pwfl_docclass_index_pattern where indexId = ?", id);
        execute("delete from pwfl_file_index where indexId = ?", id);
        execute("delete from pwfl_docclass_index where id = ?", id);
    }

    public List<LinkConnectionTable> getLinkConnectionByDocumentClassIndex(String indexId) {
        return rows(CONNECTION_COLUMNS + " where indexId = ? order by id", DBManagement::connection, Long.valueOf(indexId));
    }

    public ArrayList<LinkConnectionTable> getLinkConnectionByLinkIndex(String linkIndexId) {
        return rows(CONNECTION_COLUMNS + " where linkIndexId = ? order by id", DBManagement::connection, Long.valueOf(linkIndexId));
    }

    public LinkTable getLink(String linkId) {
        return LinkDAO.getLink(linkId);
    }

    /**
     * uniqueResult gives null for no match and throws when several links share the name.
     */
    public LinkTable getLinkByName(String name) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from LinkTable where linkName = :n", LinkTable.class).setParameter("n", name).uniqueResult();
        });
    }

    public LinkIndexTable getLinkIndex(String linkIndexId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            // session.get gives null when no set index has the id.
            return session.get(LinkIndexTable.class, Long.valueOf(linkIndexId));
        });
    }

    public LinkIndexTable getLinkIndexByName(String linkId, String indexName) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from LinkIndexTable where linkId = :l and indexName = :n", LinkIndexTable.class)
                    .setParameter("l", Long.valueOf(linkId)).setParameter("n", indexName).uniqueResult();
        });
    }

    /** the class's documents whose values equal those given for its indexes (the other arguments are unused) */
    @SuppressWarnings("rawtypes")
    public static ArrayList SearchDocClass(HashMap<IndexTable, String> indexes, String docClassId, String s1, String s2,
            String s3, int i1, int i2, int i3, int i4, long l1) throws SQLException {
        // No user is given, as searchLinkCounted does when rights are not checked.
        DocumentSearch search = new DocumentSearch(null, 0);
        search.addDocClassRestriction(docClassId);
        // One restriction per index; the values are passed exactly as given.
        indexes.forEach((index, value) -> search.addIndexRestriction(index.getId(), value));
        return search.documents();
    }

    /** the first limit documents of SearchDocClass with the count of all */
    public static CountedResult<DocumentData> SearchDocClassCounted(HashMap<IndexTable, String> indexes, String docClassId, String s1,
            String s2, String s3, Integer limit, int i1, int i2, int i3, long l1) throws SQLException {
        // All matches are fetched first; counted then keeps the first limit of them.
        return counted(SearchDocClass(indexes, docClassId, s1, s2, s3, limit, i1, i2, i3, l1), limit);
    }

    private static CountedResult<DocumentData> counted(ArrayList<DocumentData> found, int limit) {
        // The count is of everything found; the list is a copy of the first min(limit, size)
        // entries, so 25 matches with limit 10 give count 25 and 10 documents.
        return new CountedResult<>((long) found.size(), new ArrayList<>(found.subList(0, Math.min(limit, found.size()))));
    }

    public ArrayList<LinkIndexTable> GetAllLinkIndecies(String linkId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return new ArrayList<>(session.createQuery("from LinkIndexTable where linkId = :l order by id", LinkIndexTable.class)
                    .setParameter("l", Long.valueOf(linkId)).list());
        });
    }

    /**
     * The documents of a set: in each of the classes given, those whose indexes connected to the set's indexes hold
     * the values given (the first criterion names the set; one without a value restricts nothing), among the
     * classes the user may read when checkRights.
     */
    public CountedResult<DocumentData> searchLinkCounted(VariableListForm[] linkIndexes, String userName, String s1, String s2,
            Integer limit, int i1, int i2, int i3, ArrayList<String> docClassIds, boolean b, boolean checkRights) throws SQLException {
        // Each class is searched on its own and the results are joined in class order, so the
        // limit afterwards cuts across all classes.
        ArrayList<DocumentData> found = new ArrayList<>();
        for (String docClassId : docClassIds) {
            // The user is given only when checkRights is set.
            DocumentSearch search = new DocumentSearch(checkRights ? userName : null, 0);
            search.addDocClassRestriction(docClassId);
            for (VariableListForm index : linkIndexes) {
                // A criterion lacking an id or a value restricts nothing.
                if (index.getVarID() != null && index.getVarValue() != null) {
                    // The set index's connections are read again for each class, and only those
                    // leading to the current class add a restriction on that class's own index.
                    for (LinkConnectionTable connection : getLinkConnectionByLinkIndex(index.getVarID())) {
                        if (connection.getDocClassId().toString().equals(docClassId)) {
                            search.addIndexRestriction(connection.getIndexId(), index.getVarValue());
                        }
                    }
                }
            }
            found.addAll(search.documents());
        }
        return counted(found, limit);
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
        // Parameters collect in placeholder order: package id and version, each filter's values,
        // then limit and offset.
        StringBuilder sql = processes("select *", pack, filters, params);
        if (sortColumn != null) {
            // The sort column is appended as text, so the caller passes it already quoted as the
            // inner query names it.
            sql.append(" order by ").append(sortColumn).append("DESC".equalsIgnoreCase(sortDir) ? " desc" : " asc");
        }
        // Both start and limit are needed for paging; with either null every row is returned.
        if (start != null && limit != null) {
            sql.append(" limit ? offset ?");
            params.add(limit);
            params.add(start);
        }
        return query(sql.toString(), params.toArray());
    }

    public static Long getCreatedProcessesForPackageCount(Package pack, List<Filter> filters) {
        List<Object> params = new ArrayList<>();
        // Uses the same filtered subquery as the page query, so the count matches the rows it can
        // return.
        return (Long) query(processes("select count(*) c", pack, filters, params).toString(), params.toArray()).get(0).get("c");
    }

    private static StringBuilder processes(String select, Package pack, List<Filter> filters, List<Object> params) {
        // The inner select renames the columns to quoted lower-case names, so filters and sorting
        // refer to them the same way whatever the database's own case.
        StringBuilder sql = new StringBuilder(select).append(" from (select p.id \"id\", d.processDefinitionId \"processdefinitionid\","
                + " d.processDefinitionId \"procdefid\", p.name \"name\", p.description \"description\", p.state \"state\","
                + " p.created \"created\", p.started \"started\", p.lastStateTime \"laststatetime\" from pwfl_process p"
                + " join pwfl_process_definition d on d.id = p.processDefinition_id where d.packageId = ? and d.packageVersion = ?) t where 1 = 1");
        params.add(pack.getId());
        params.add(pack.getInternalVersion());
        for (Filter filter : filters) {
            // The field is lower-cased and must be in PROCESS_FIELDS; any other name throws
            // IllegalArgumentException before a query runs.
            String field = filter.getField().toLowerCase();
            if (!PROCESS_FIELDS.contains(field)) {
                throw new IllegalArgumentException("No process field " + field);
            }
            // The filter receives the quoted field name; its values are appended in the order its
            // condition uses them.
            sql.append(" and ").append(filter.condition("\"" + field + "\""));
            params.addAll(filter.getValues());
        }
        return sql;
    }

    public boolean isCalendarShareExists(String ownerId, String sharedUser, boolean isGroup) {
        // Any matching row means the share exists.
        return !query("select id from pwfl_calendar_share where ownerId = ? and sharedUser = ? and groupShare = ?", ownerId, sharedUser, isGroup).isEmpty();
    }

    /**
     * The share's own id is not written; the database assigns one.
     */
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

    /**
     * column is always one of the two names the callers pass; only the value is bound.
     */
    private ArrayList<CalendarShareTable> calendarShares(String column, String name) {
        ArrayList<CalendarShareTable> shares = new ArrayList<>();
        for (Map<String, Object> row : query("select * from pwfl_calendar_share where " + column + " = ? order by id", name)) {
            // The map keys are lower case because query lower-cases the column labels.
            shares.add(new CalendarShareTable((Long) row.get("id"), (String) row.get("ownerid"), (String) row.get("shareduser"),
                    (Boolean) row.get("groupshare")));
        }
        return shares;
    }

    /** A setting of the process definition (or of its activity, when one is named), or null. */
    public String GetProcessData(String processDefId, String activityDefId, String key) {
        List<Map<String, Object>> rows = query("select dataValue from pwfl_process_data where processDefId = ? and activityDefId = ? and dataKey = ?",
                processDefId, activityDefId, key);
        // Null when no such setting exists.
        return rows.isEmpty() ? null : (String) rows.get(0).get("datavalue");
    }

    /** The names of the fixed criteria of the advanced search, in their form slots 0-19. */
    public static final List<String> ADVANCE_SEARCH_FIXED = Arrays.stream(AdvanceProcessSearch.Column.values()).map(Enum::name)
            .collect(Collectors.toList());

    /** The saved search view with its variables, or null. */
    public UserSearchViewTable getUserSearchView(String viewId) {
        // Null when no view has the id.
        List<Map<String, Object>> rows = query("select * from pwfl_user_search_view where id = ?", viewId);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> v = rows.get(0);
        List<UserSearchViewTable.ViewVariable> variables = new ArrayList<>();
        // The view's variables are read in their idx order.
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
        // The Vector is cleared first, so afterwards it holds only the count query; the page is
        // then read from the same search object.
        AdvanceProcessSearch search = new AdvanceProcessSearch(variables, userName, checkRights);
        countQueryOut.clear();
        countQueryOut.add(search.countQuery());
        return search.page(pageSize, offset, sortOrderType, sortColumnName);
    }

    /**
     * Fills the two trailing flags with false.
     */
    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int pageSize, int offset,
            int sortOrderType, String sortColumnName, Vector countQueryOut, boolean checkRights, boolean export, HttpServletRequest request,
            Long viewId) {
        return AdavanceProcessSearch(variables, userName, pageSize, offset, sortOrderType, sortColumnName, countQueryOut, checkRights, export,
                request, false, false, viewId);
    }

    /**
     * Passes export as false.
     */
    public ArrayList<AdvanceSearchResult> AdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, int pageSize, int offset,
            int sortOrderType, String sortColumnName, Vector countQueryOut, boolean checkRights, HttpServletRequest request, Long viewId) {
        return AdavanceProcessSearch(variables, userName, pageSize, offset, sortOrderType, sortColumnName, countQueryOut, checkRights, false,
                request, viewId);
    }

    /** The number of rows of the count query that AdavanceProcessSearch handed back for these variables. */
    public int getSizeAdavanceProcessSearch(AdvanceVariableForm[] variables, String userName, String countQuery) {
        // The count query carries only placeholders, so the search is rebuilt to recover its
        // parameters. The variables and user must be the ones that produced the query, and the
        // RIGHTS marker tells whether rights were checked, so the parameter list matches its
        // placeholders.
        AdvanceProcessSearch search = new AdvanceProcessSearch(variables, userName, countQuery.contains(AdvanceProcessSearch.RIGHTS));
        return ((Long) query(countQuery, search.params()).get(0).get("c")).intValue();
    }

    /** The rows the query finds, by lower-case column label. */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        // The keys are lower-cased column labels, so callers read "c", "ownerid" and the like
        // whatever case the database reports; of two columns with the same label, the later one
        // wins.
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

    /**
     * Returns the number of rows changed.
     */
    public static int execute(String sql, Object... params) {
        return run(sql, params, PreparedStatement::executeUpdate);
    }

    /**
     * Parameters bind by setObject at 1-based positions in array order; any SQLException,
     * including one from the call, becomes an IllegalStateException after the statement and
     * connection are closed.
     */
    private static <T> T run(String sql, Object[] params, StatementCall<T> call) {
        try (Connection connection = DBUtils.connectToDB();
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

    /**
     * Runs in the caller's session, so the delete commits or rolls back with the rest of its work.
     */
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

    /**
     * Parameter i is bound at position i + 1, which the ?1, ?2 numbering of the statements
     * follows.
     */
    private void delete(Session session, String sql, Object... params) {
        NativeQuery<?> query = session.createNativeQuery(sql);
        for (int i = 0; i < params.length; i++) {
            query.setParameter(i + 1, params[i]);
        }
        query.executeUpdate();
    }
}
