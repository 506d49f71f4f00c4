package com.valdador.pwfl.workflow.assignment;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A participant (role) of a process definition.
 */
@Getter
@AllArgsConstructor
public class WfParticipant {

    private String id;

    private String name;
}
