package org.enhydra.shark.api.client.wfmodel;

import com.talrarex.database.DBManagement;

import java.util.Map;

/**
 * STAND-IN for the workflow engine's (Shark) process instance, which cannot be had: reads and
 * changes the process row of the application's own table.
 */
public class WfProcess {

    private final String id;

    public WfProcess(String id) {
        this.id = id;
    }

    public String name() {
        return (String) row().get("name");
    }

    public String state() {
        return (String) row().get("state");
    }

    public void abort() {
        DBManagement.execute("update pwfl_process set state = 'closed.aborted' where id = ?", id);
    }

    private Map<String, Object> row() {
        return DBManagement.query("select name, state from pwfl_process where id = ?", id).get(0);
    }
}
