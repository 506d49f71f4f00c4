/*
 * Maps a user to pwfl_user, with group and position memberships kept in the pwfl_user_group and
 * pwfl_user_position join tables. The fields marked @JsonIgnore (password, login counter, policy
 * profile and memberships) are left out when a User is written as JSON.
 */
package com.valdador.pwfl.administration.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the system. Users of an LDAP domain are named "domainName/login".
 */
@Entity
@Table(name = "pwfl_user")
@Getter
@Setter
public class User {

    @Id
    @GeneratedValue
    private Long objectId;

    /**
     * Unique and required, since the code finds users by this name rather than by objectId.
     */
    @Column(unique = true, nullable = false)
    private String userName;

    @JsonIgnore
    private String password;

    private String firstName;

    private String lastName;

    private String email;

    private String number;

    /**
     * New users start active.
     */
    private boolean active = true;

    @JsonIgnore
    private int failedLoginAttempts;

    @JsonIgnore
    @ManyToOne
    private PasswordPolicyProfile passwordPolicyProfile;

    /**
     * Both sets start empty so memberships can be added before the user is saved;
     * UserFinder.findByFilters loads them for callers that read them after the session ends.
     */
    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "pwfl_user_group", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<UserGroup> groups = new HashSet<>();

    @JsonIgnore
    @ManyToMany
    @JoinTable(name = "pwfl_user_position", joinColumns = @JoinColumn(name = "user_id"), inverseJoinColumns = @JoinColumn(name = "position_id"))
    private Set<Position> positions = new HashSet<>();
}
