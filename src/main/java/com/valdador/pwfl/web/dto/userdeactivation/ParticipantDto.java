/*
 * A participant node in the deactivation window's tree. The id and name come from a WfParticipant,
 * and children starts empty so ActivityTypeDto entries can be added to it.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.workflow.assignment.WfParticipant;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A participant (role) in the deactivation window, with its activity definitions.
 */
@Getter
@Setter
@NoArgsConstructor
public class ParticipantDto {

    private String id;

    private String name;

    private List<ActivityTypeDto> children = new ArrayList<>();

    public ParticipantDto(WfParticipant participant) {
        this.id = participant.getId();
        this.name = participant.getName();
    }
}
