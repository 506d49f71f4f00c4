/*
 * Persistent user group whose name is required and unique. Users point to their groups, so the set
 * here mirrors that side.
 */
package com.valdador.pwfl.administration.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group of users; a user holds the rights of his groups.
 */
@Entity
@Table(name = "pwfl_group")
@Getter
@Setter
@NoArgsConstructor
public class UserGroup {

    @Id
    @GeneratedValue
    private Long id;

    @Column(unique = true, nullable = false)
    private String name;

    private String description;

    /**
     * Inverse side of the users' groups: membership changes are stored only when made through each
     * user's group set. The set is also left out of JSON.
     */
    @JsonIgnore
    @ManyToMany(mappedBy = "groups")
    private Set<User> users = new HashSet<>();

    public UserGroup(String name) {
        this.name = name;
    }
}
