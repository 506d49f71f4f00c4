package com.talrarex.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Process types and variables to search processes by; a row of a process search: the process, its activity and
 * attached file, and whether the user may perform the activity.
 */
@Getter
@AllArgsConstructor
public class SearchProcessVariable {

    private String processKey;
    private String activityKey;
    private String fileId;
    private boolean bCanUserExecute;
    private String processName;
    private String processDescription;
    private String processInitiator;
    private Date processStartTime;
    private Date processFinishTime;

    /** The process definitions of the newest version of each loaded package. */
    public static List<ProcesType> SearchProcessesTypes(HttpServletRequest request) {
        List<ProcesType> types = new ArrayList<>();
        for (Package pack : XpdlPackageManager.getInstance().getPackages()) {
            for (WorkflowProcess process : pack.getWorkflowProcesses()) {
                types.add(new ProcesType(process.getId(), pack.getId()));
            }
        }
        return types;
    }
}
