package com.talrarex.util;

import com.valdador.pwfl.util.ServiceFactory;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Short ways to the workflow engine's packages and processes.
 */
public final class SharkFunctions {

    private SharkFunctions() {
    }

    public static XpdlPackageManager getPackageManager() {
        return XpdlPackageManager.getInstance();
    }

    public static String getProcessDefId(SharkTransaction transaction, String processId) {
        return ServiceFactory.getProcessService().getProcess(processId).getProcessDefinition().getProcessDefinitionId();
    }

    public static String getProcessDefId(String processId) {
        return getProcessDefId(null, processId);
    }

    /** The process definition in the newest version of the first package that has it, or null. */
    public static WorkflowProcess getWorkflowProcessByDefId(String processDefId) {
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
        return packageId == null ? null : getWorkflowProcessByDefId(processDefId, packageId);
    }

    /** The process definition in the newest version of the package, or null. */
    public static WorkflowProcess getWorkflowProcessByDefId(String processDefId, String packageId) {
        Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
        return pack == null ? null : pack.getWorkflowProcess(processDefId);
    }
}
