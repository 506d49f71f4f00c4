/*
 * Test fixtures that make unique names, write XPDL files under WebTest.HOME and save process and
 * activity rows directly in a Hibernate transaction. process always points its definition at
 * process wp1, version 1, the ids that xpdl writes. So a test that needs the definition's data
 * fields calls xpdl with version 1 for the same package before using the process.
 */
package com.valdador.pwfl.workflow;

import com.valdador.pwfl.WebTest;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/** Rows and XPDL files of the tests: nothing in the application starts a process. */
public final class WorkflowData {

    /**
     * Shared by all callers; combined with nanoTime so two calls in the same nanosecond still give
     * different names.
     */
    private static int count;

    public static String unique(String prefix) {
        // For example, unique("u") gives "u", the nanoTime value, "x" and the current count.
        return prefix + System.nanoTime() + "x" + count++;
    }

    /** Version of package with process wp1 and the data fields given as "id:TYPE" (":USERNAME" marks a user field). */
    public static void xpdl(String pack, int version, String... fields) throws Exception {
        StringBuilder xml = new StringBuilder("<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"" + pack + "\"><WorkflowProcesses>"
                + "<WorkflowProcess Id=\"wp1\" Name=\"Invoice\"><DataFields>");
        for (String field : fields) {
            // A field "boss:STRING:USERNAME" splits into id, basic type and a third part. Any
            // third part adds the EXTYPE USERNAME attribute, while "amount:INTEGER" gives a plain
            // field.
            String[] f = field.split(":");
            xml.append("<DataField Id=\"" + f[0] + "\"><DataType><BasicType Type=\"" + f[1] + "\"/></DataType>"
                    + (f.length > 2 ? "<ExtendedAttributes><ExtendedAttribute Name=\"EXTYPE\" Value=\"USERNAME\"/></ExtendedAttributes>" : "")
                    + "</DataField>");
        }
        xml.append("</DataFields><ExtendedAttributes><ExtendedAttribute Name=\"PROCESS_COLOR\" Value=\"red\"/></ExtendedAttributes>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        // Written to packages/<pack>/<version>.xpdl; FileUtils creates the missing parent
        // directories.
        FileUtils.writeStringToFile(new File(WebTest.HOME, "packages/" + pack + "/" + version + ".xpdl"), xml.toString(), StandardCharsets.UTF_8);
    }

    /** A process of wp1 in version 1 of the package; its activity processId + "a" assigned to the users in the state. */
    public static String process(String pack, String name, String state, String... users) {
        String id = unique("p");
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            // Each call saves its own definition row, so two processes of one package do not share
            // a definition.
            ProcessDefinition definition = new ProcessDefinition(null, "wp1", pack, "1", "Invoice");
            session.save(definition);
            ProcessEntity process = new ProcessEntity();
            process.setId(id);
            process.setName(name);
            // The process row is always open.running; the state argument applies only to the
            // activity.
            process.setState("open.running");
            process.setCreated(1000);
            process.setProcessDefinition(definition);
            session.save(process);
            // ActivityState rows are looked up by state name and created on first use. Reading the
            // row back with get gives the activity the persisted instance.
            if (session.get(ActivityState.class, state) == null) {
                session.save(new ActivityState(state));
            }
            ActivityEntity activity = new ActivityEntity();
            activity.setId(id + "a");
            activity.setProcessId(id);
            activity.setName("Approve");
            activity.setActivityState(session.get(ActivityState.class, state));
            // With no users passed, the activity has no assignees.
            activity.getAssignees().addAll(Arrays.asList(users));
            session.save(activity);
        });
        return id;
    }
}
