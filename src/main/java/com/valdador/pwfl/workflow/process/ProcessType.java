package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process definition of an XPDL package.
 */
@Getter
@AllArgsConstructor
public class ProcessType {

    private String processDefId;

    private String packageId;

    private String name;

    private String description;
}
