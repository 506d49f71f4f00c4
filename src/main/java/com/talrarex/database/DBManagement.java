package com.talrarex.database;

import com.talrarex.database.files.DocumentSearch;
import com.valdador.pwfl.persistence.links.LinkDAO;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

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
        return rows(sql, rs -> new DomainTable(rs.getString(1), rs.getString(2)), params);
    }

    /** a row of a result set as an object */
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private static <T> ArrayList<T> rows(String sql, RowMapper<T> mapper, Object... params) {
        ArrayList<T> rows = new ArrayList<>();
        try (Connection connection = new DBManagement().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rows.add(mapper.map(rs));
                }
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return rows;
    }

    private static <T> T first(ArrayList<T> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void update(String sql, Object... params) {
        try (Connection connection = new DBManagement().connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- archive: classes, indexes, actions, document sets ("links")

    private static final String INDEX_COLUMNS = "select id, name, type, description from pwfl_docclass_index";

    private static IndexTable index(ResultSet rs) throws SQLException {
        return new IndexTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4));
    }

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

    public static ArrayList<ActionTable> GetAllActions(String docClassId) {
        return rows("select id, actionName, actionType, actionValue2 from pwfl_docclass_action where docClassId = ? order by id",
                rs -> new ActionTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)), Long.valueOf(docClassId));
    }

    /** deletes an index with its patterns and the files' values of it */
    public void deleteIndex(String indexId) {
        Long id = Long.valueOf(indexId);
        update("delete from pwfl_docclass_index_pattern where indexId = ?", id);
        update("delete from pwfl_file_index where indexId = ?", id);
        update("delete from pwfl_docclass_index where id = ?", id);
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

    public LinkTable getLinkByName(String name) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return session.createQuery("from LinkTable where linkName = :n", LinkTable.class).setParameter("n", name).uniqueResult();
        });
    }

    public LinkIndexTable getLinkIndex(String linkIndexId) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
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
        DocumentSearch search = new DocumentSearch(null, 0);
        search.addDocClassRestriction(docClassId);
        indexes.forEach((index, value) -> search.addIndexRestriction(index.getId(), value));
        return search.documents();
    }
}
