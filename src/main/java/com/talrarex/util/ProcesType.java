package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process definition of a loaded package.
 */
@Getter
@AllArgsConstructor
public class ProcesType {

    private String sProcTypeId;
    private String sPackageId;

    /** The process definition's name. */
    public String getSProcTypeName() {
        return SharkFunctions.getWorkflowProcessByDefId(sProcTypeId, sPackageId).getName();
    }
}
