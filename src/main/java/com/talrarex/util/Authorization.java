package com.talrarex.util;

import com.valdador.pwfl.database.DBUtils;
import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.files.DocumentSearch;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import lombok.SneakyThrows;

import org.hibernate.Session;

/**
 * Rights of users and groups. A check answers 0 when the right (or one above it) is held, 1 when
 * only some rights below it are held, and -1 when none is; a user also holds his groups' rights.
 * Names are compared without regard to case.
 */
public class Authorization {

    public static int CheckRight(String right, String name, boolean isGroup, boolean... unused) throws SQLException {
        return checkRight(right, name, isGroup, false);
    }

    /**
     * @param isGroup whether name is a group's name rather than a user's
     * @param unused  kept for the callers' form; it changes nothing
     */
    public static int checkRight(String right, String name, boolean isGroup, boolean unused) throws SQLException {
        try (Connection connection = DBUtils.connectToDB()) {
            List<Map<String, Right>> groupRights = new ArrayList<>();
            if (!isGroup) {
                for (String group : GetGroups(connection, name)) {
                    groupRights.add(getResourceRights(connection, group, true));
                }
            }
            return checkRight(right, getResourceRights(connection, name, isGroup), groupRights);
        }
    }

    public static int checkRight(String right, Map<String, Right> userRights, List<Map<String, Right>> groupRights) {
        String asked = right.toLowerCase();
        List<Map<String, Right>> all = new ArrayList<>(groupRights);
        all.add(userRights);
        int result = -1;
        for (Map<String, Right> rights : all) {
            for (String held : rights.keySet()) {
                if (asked.equals(held) || asked.startsWith(held + ".")) {
                    return 0;
                }
                if (held.startsWith(asked + ".")) {
                    result = 1;
                }
            }
        }
        return result;
    }

    /**
     * Deletes the user's or group's right named prefix and those below it.
     */
    public static void deleteRight(Session session, String prefix, String name, boolean isGroup) {
        session.createQuery("delete from Right where subject = :name and isGroup = :isGroup"
                + " and (lower(resource) = :right or lower(resource) like :below)")
                .setParameter("name", name).setParameter("isGroup", isGroup)
                .setParameter("right", prefix.toLowerCase()).setParameter("below", prefix.toLowerCase() + ".%").executeUpdate();
    }

    /**
     * The names of the user's groups.
     */
    public static List<String> GetGroups(Connection connection, String userName) throws SQLException {
        List<String> groups = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("select g.name from pwfl_group g"
                + " join pwfl_user_group ug on ug.group_id = g.id join pwfl_user u on u.objectId = ug.user_id where u.userName = ?")) {
            statement.setString(1, userName);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    groups.add(rs.getString(1));
                }
            }
        }
        return groups;
    }

    /**
     * The rights of a user or group, by lower-case name.
     */
    public static Map<String, Right> getResourceRights(Connection connection, String name, boolean isGroup) throws SQLException {
        Map<String, Right> rights = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("select resource from pwfl_right where subject = ? and isGroup = ?")) {
            statement.setString(1, name);
            statement.setBoolean(2, isGroup);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rights.put(rs.getString(1).toLowerCase(), new Right(name, isGroup, rs.getString(1)));
                }
            }
        }
        return rights;
    }

    /** whether the user may read the file's document class, or the key is that of a process the file is attached to */
    public static boolean hasRightsToReadFile(String userName, Long fileId, String processRightKey) {
        return hasRightsToReadFile(userName, fileId) || processRightKey != null
                && DBManagement.query("select distinct processId from pwfl_activity_document where fileId = ?", fileId).stream()
                        .anyMatch(row -> processRightKey.equals(processKey((String) row.get("processid"))));
    }

    @SneakyThrows
    private static String processKey(String processId) {
        return SpringContext.getBean(ShaKey.class).get(processId);
    }

    /** the level of the read right on the file's class decides: a right held in part reads only the files his protections meet; no user reads none */
    public static boolean hasRightsToReadFile(String userName, Long fileId) {
        try {
            List<Map<String, Object>> file = DBManagement.query("select docClassId from pwfl_file where id = ?", fileId);
            DocumentSearch search = new DocumentSearch(userName, file.isEmpty() ? -1
                    : checkRight("System.Archive.DocClasses." + file.get(0).get("docclassid") + ".read", userName, false, false));
            search.addFileIdInRestriction(new Long[] {fileId});
            return userName != null && search.count() > 0;
        } catch (SQLException e) {
            return false;
        }
    }
}
