package com.valdador.pwfl.workflow;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.util.ShaKey;

import java.sql.SQLException;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Who may see a process: a holder of its link key, or a user with the right to view processes.
 */
@Component
public class CheckProcessAccess {

    @Autowired
    private ShaKey shaKey;

    public boolean canUserViewProcessHistory(String userName, String processId, String rightKey) throws IOException, SQLException {
        return shaKey.get(processId).equals(rightKey)
                || Authorization.checkRight("System.Workflow.Processes.view", userName, false, false) == 0;
    }
}
