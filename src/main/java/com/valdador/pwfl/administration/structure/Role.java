package com.valdador.pwfl.administration.structure;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant of an XPDL package (processDefId null) or of one of its processes.
 */
@Entity
@Table(name = "pwfl_role")
@Getter
@Setter
public class Role {

    @Id
    @GeneratedValue
    private Long id;

    private String roleId;

    private String roleName;

    private String packageId;

    private String processDefId;
}
