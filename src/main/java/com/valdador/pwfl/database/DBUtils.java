/*
 * Turns list-filter search text into Hibernate filters and opens connections from the Spring data
 * source. filtersFrom skips blank queries, makes a quoted value an EQ filter on the text inside
 * the quotes, and makes any other value an ILIKE filter on the pattern searchCriteriaForLike
 * builds. The conjunction helpers split a value at "&" and build one pattern per term. A
 * connection from connectToDB belongs to the caller, who must close it, for instance with
 * closeConnection.
 */
package com.valdador.pwfl.database;

import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Connections to the application's database, and the search syntax of the list filters: "text" in
 * double quotes matches exactly, terms joined with "&" must all match, "*" stands for any text, and
 * a value without "*" matches anywhere.
 */
public final class DBUtils {

    private DBUtils() {
    }

    public static boolean isExactQuery(String value) {
        // Requiring at least two characters stops a lone quote, which both starts and ends with a
        // quote, from counting as exact.
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"");
    }

    public static String getExactQueryValue(String value) {
        // Only for values isExactQuery accepts: "\"ab\"" gives ab.
        return value.substring(1, value.length() - 1);
    }

    public static boolean isConjunctionSearch(String value) {
        return value.contains("&");
    }

    public static List<String> conjunctionValuesForLike(String value) {
        // Example: "a && b" splits to "a ", "", " b" and keeps [a, b].
        return Arrays.stream(value.split("&")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    public static List<String> searchCriteriaForConjunctionLike(List<String> values) {
        return values.stream().map(DBUtils::searchCriteriaForLike).collect(Collectors.toList());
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
        // Example: "a*b" gives "a%b", and "ab" gives "%ab%"; a % or _ already in the value stays a
        // wildcard.
        return value.contains("*") ? value.replace('*', '%') : "%" + value + "%";
    }

    /**
     * A filter for each property whose query is not blank.
     */
    public static List<HibernateFilter> filtersFrom(Map<String, String> queries) {
        return queries.entrySet().stream().filter(query -> StringUtils.isNotBlank(query.getValue()))
                .map(query -> isExactQuery(query.getValue())
                        ? new SimpleHibernateFilter(query.getKey(), getExactQueryValue(query.getValue()), FilterOperator.EQ)
                        : new SimpleHibernateFilter(query.getKey(), searchCriteriaForLike(query.getValue()), FilterOperator.ILIKE))
                .collect(Collectors.toList());
    }
}
