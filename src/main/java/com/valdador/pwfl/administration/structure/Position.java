/*
 * Maps a position held by users (User.positions) within one organizational unit to pwfl_position,
 * with its roles linked through pwfl_position_role.
 */
package com.valdador.pwfl.administration.structure;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A post in an organizational unit; its holders act in its roles.
 */
@Entity
@Table(name = "pwfl_position")
@Getter
@Setter
public class Position {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private String symbol;

    @ManyToOne
    private OrganizationalUnit organizationalUnit;

    /**
     * UserFinder joins positions.roles to find users by role, so the roles set here decide who a
     * role search returns.
     */
    @ManyToMany
    @JoinTable(name = "pwfl_position_role")
    private Set<Role> roles = new HashSet<>();
}
