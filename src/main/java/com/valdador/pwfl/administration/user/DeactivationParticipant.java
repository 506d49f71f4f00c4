package com.valdador.pwfl.administration.user;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A participant (role) of a deactivation's process with its activity definitions.
 */
@Getter
@AllArgsConstructor
public class DeactivationParticipant {

    private String id;

    private String name;

    private List<DeactivationActivity> activities;
}
