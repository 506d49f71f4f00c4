package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A variable assignment of a process definition.
 */
@Getter
@AllArgsConstructor
public class ReplacementDto {

    private Long id;
    private String processDefId;
}
