package com.valdador.pwfl.administration.structure.role;

import lombok.Getter;
import lombok.Setter;

/**
 * A role asked for by its participant id, within one process definition when that is given.
 */
@Getter
@Setter
public class RoleFilter {

    private String roleId;

    private String processDefId;
}
