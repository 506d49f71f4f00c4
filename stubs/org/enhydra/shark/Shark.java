package org.enhydra.shark;

import com.talrarex.database.DBManagement;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

/**
 * STAND-IN for the workflow engine (Shark), which cannot be had. It keeps no data of its own: it
 * reads and changes the application's user and process rows.
 */
public class Shark {

    private static final Shark INSTANCE = new Shark();

    public static Shark getInstance() {
        return INSTANCE;
    }

    public AdminInterface getAdminInterface() {
        return new AdminInterface();
    }

    public static class AdminInterface {

        public UserGroupAdministration getUserGroupAdministration() {
            return new UserGroupAdministration();
        }

        public ExecutionAdministration getExecutionAdministration() {
            return new ExecutionAdministration();
        }
    }

    public static class UserGroupAdministration {

        /** First and last name of the user, or the user name when he has none. */
        public String getUserRealName(String userName) {
            List<Map<String, Object>> rows = DBManagement.query("select firstName, lastName from pwfl_user where userName = ?", userName);
            String name = rows.isEmpty() ? "" : StringUtils.join(new Object[] {rows.get(0).get("firstname"), rows.get(0).get("lastname")}, " ").trim();
            return name.isEmpty() ? userName : name;
        }

        public String getUserRealName(UserTransaction transaction, String userName) {
            return getUserRealName(userName);
        }
    }

    public static class ExecutionAdministration {

        public WfProcess getProcess(String processId) {
            return new WfProcess(processId);
        }
    }
}
