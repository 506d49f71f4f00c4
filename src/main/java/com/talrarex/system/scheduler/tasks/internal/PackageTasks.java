package com.talrarex.system.scheduler.tasks.internal;

import com.talrarex.database.DBManagement;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Tasks on the processes of a package: each moves processes to the same definition in another
 * version and returns the ids of those that could not move.
 */
public final class PackageTasks {

    private PackageTasks() {
    }

    /** @param processes process ids by process definition id */
    public static List<String> updateProcessesToVersion(Map<String, List<String>> processes, int targetVersion) {
        List<String> failed = new ArrayList<>();
        for (List<String> ids : processes.values()) {
            failed.addAll(ServiceFactory.getProcessService().moveToVersion(ids, targetVersion));
        }
        return failed;
    }

    public static List<String> updateAllProcessesToVersion(String packageId, String packageVersion, int targetVersion) {
        List<String> ids = DBManagement.getCreatedProcessesForPackage(XpdlPackageManager.getInstance().getPackage(packageId, packageVersion),
                null, null, null, null, Collections.emptyList()).stream().map(row -> (String) row.get("id")).collect(Collectors.toList());
        return ServiceFactory.getProcessService().moveToVersion(ids, targetVersion);
    }
}
