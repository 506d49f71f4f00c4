package com.valdador.pwfl.administration.user;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process definition of a deactivation with its participants.
 */
@Getter
@AllArgsConstructor
public class DeactivationProcess {

    private String name;

    private String processDefId;

    private String description;

    private String packageId;

    private List<DeactivationParticipant> participants;
}
