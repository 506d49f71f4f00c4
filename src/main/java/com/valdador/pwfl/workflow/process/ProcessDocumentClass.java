package com.valdador.pwfl.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document class a process type uses.
 */
@Getter
@AllArgsConstructor
public class ProcessDocumentClass {

    private Long id;
    private String processDefId;
}
