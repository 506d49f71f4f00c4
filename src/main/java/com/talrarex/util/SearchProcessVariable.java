package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Process types and variables to search processes by.
 */
public class SearchProcessVariable {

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
