/*
 * Compares two versions of one XPDL package, both loaded through the package manager. It lists in
 * localized messages what would stop processes moving from the first version to the second:
 * processes, activities or variables that the target lacks, and variables whose basic type
 * differs. Only the source version's elements are walked, so anything the target adds is ignored.
 * The result is one HTML unordered list, or an empty string when nothing differs.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * What keeps processes of one package version from moving to another: processes, activities and
 * variables that the target lacks, and variables whose type changed.
 */
public class XpdlDifferences {

    private final I18N i18n;

    public XpdlDifferences(I18N i18n) {
        this.i18n = i18n;
    }

    /** The differences as an HTML list, or "" when the versions are compatible. */
    public String getAllXpdlDifferencesHtml(String packageId, String fromVersion, String toVersion) {
        Package from = XpdlPackageManager.getInstance().getPackage(packageId, fromVersion);
        Package to = XpdlPackageManager.getInstance().getPackage(packageId, toVersion);
        List<String> items = new ArrayList<>();
        // A missing version stops the comparison. The message names the source version when that
        // one is missing, else the target, so when both are missing only the source is reported.
        if (from == null || to == null) {
            items.add(i18n.getString("xpdl.diff.noVersion", packageId, from == null ? fromVersion : toVersion));
        } else {
            for (WorkflowProcess process : from.getWorkflowProcesses()) {
                WorkflowProcess target = to.getWorkflowProcess(process.getId());
                if (target == null) {
                    items.add(i18n.getString("xpdl.diff.processRemoved", process.getId()));
                    continue;
                }
                for (Activity activity : process.getActivities()) {
                    if (target.getActivity(activity.getId()) == null) {
                        items.add(i18n.getString("xpdl.diff.activityRemoved", process.getId(), activity.getId()));
                    }
                }
                for (DataField field : process.getDataFields()) {
                    DataField other = target.getDataField(field.getId());
                    if (other == null) {
                        items.add(i18n.getString("xpdl.diff.variableRemoved", process.getId(), field.getId()));
                    } else if (!type(field).equals(type(other))) {
                        items.add(i18n.getString("xpdl.diff.variableType", process.getId(), field.getId(), type(field), type(other)));
                    }
                }
            }
        }
        // For example, items a, b and c give <ul><li>a</li><li>b</li><li>c</li></ul>.
        return items.isEmpty() ? "" : "<ul><li>" + String.join("</li><li>", items) + "</li></ul>";
    }

    /**
     * The basic type name, such as INTEGER or STRING, is used both to compare the two fields and
     * in the message.
     */
    private static String type(DataField field) {
        return field.getDataType().getDataTypes().getBasicType().getType();
    }
}
