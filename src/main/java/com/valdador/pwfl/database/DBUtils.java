package com.valdador.pwfl.database;

import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Connections to the application's database, and the search syntax of the list filters: "*" stands
 * for any text, and a value without "*" matches anywhere.
 */
public final class DBUtils {

    private DBUtils() {
    }

    public static Connection connectToDB() throws SQLException {
        return SpringContext.getBean(DataSource.class).getConnection();
    }

    public static void closeConnection(Connection connection) throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }

    public static String searchCriteriaForLike(String value) {
        return value.contains("*") ? value.replace('*', '%') : "%" + value + "%";
    }
}
