package com.talrarex.database;

import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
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

    public void deleteUserCalendarShareByShareUserId(String shareUserId, Session session) {
        delete(session, "delete from pwfl_calendar_share where shareUserId = ?1", shareUserId);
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
