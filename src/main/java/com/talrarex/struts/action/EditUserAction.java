/*
 * Reads a user's group names over a new database connection and wraps each name in a GroupInfo
 * with no special value.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.database.DBUtils;
import com.talrarex.util.Authorization;
import com.talrarex.util.GroupInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;


import org.apache.struts.action.Action;

/**
 * Editing a user; here only the groups he belongs to.
 */
public class EditUserAction extends Action {

    public ArrayList<GroupInfo> GetGroupsForUser(String userName) throws SQLException {
        ArrayList<GroupInfo> groups = new ArrayList<>();
        // The connection closes when the try ends, after GetGroups has read all rows; an
        // SQLException goes to the caller.
        try (Connection connection = DBUtils.connectToDB()) {
            Authorization.GetGroups(connection, userName).forEach(name -> groups.add(new GroupInfo(name)));
        }
        return groups;
    }
}
