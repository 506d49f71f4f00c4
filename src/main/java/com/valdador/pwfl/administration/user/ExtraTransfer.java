package com.valdador.pwfl.administration.user;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A transfer a hook offers when a user is deactivated: its id and its label.
 */
@Getter
@AllArgsConstructor
public class ExtraTransfer {

    private String id;

    private String name;
}
