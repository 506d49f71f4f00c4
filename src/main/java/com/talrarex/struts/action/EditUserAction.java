package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.GroupInfo;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.DataSource;

import org.apache.struts.action.Action;

/**
 * Editing a user; here only the groups he belongs to.
 */
public class EditUserAction extends Action {

    public ArrayList<GroupInfo> GetGroupsForUser(String userName) throws SQLException {
        ArrayList<GroupInfo> groups = new ArrayList<>();
        try (Connection connection = SpringContext.getBean(DataSource.class).getConnection()) {
            Authorization.GetGroups(connection, userName).forEach(name -> groups.add(new GroupInfo(name)));
        }
        return groups;
    }
}
