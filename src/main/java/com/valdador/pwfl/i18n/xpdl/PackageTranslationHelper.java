package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.util.XpdlPackageManager;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * Names of XPDL elements; no translations of packages are kept, so these are the names the package gives.
 */
public class PackageTranslationHelper {

    /** The process's name in the newest version of the package, or its id when that lacks it. */
    public static String getProcessName(String packageId, String processDefId) {
        Package pack = XpdlPackageManager.getInstance().getPackage(packageId);
        WorkflowProcess process = pack == null ? null : pack.getWorkflowProcess(processDefId);
        return process == null ? processDefId : process.getName();
    }
}
