/*
 * The top node of the deactivation tree for one process definition. The constructor copies the id,
 * package, name and description from a ProcessType, and ParticipantDto nodes are added to
 * children.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A process definition in the deactivation window, with its participants.
 */
@Getter
@Setter
@NoArgsConstructor
public class ProcessTypeDto {

    private String processDefId;

    private String packageId;

    private String name;

    private String description;

    /**
     * Initialized here so that objects made through the no-arg constructor also get a usable list.
     */
    private List<ParticipantDto> children = new ArrayList<>();

    public ProcessTypeDto(ProcessType type) {
        this.processDefId = type.getProcessDefId();
        this.packageId = type.getPackageId();
        this.name = type.getName();
        this.description = type.getDescription();
    }
}
