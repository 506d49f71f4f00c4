/*
 * Persists one redirection rule: for a source user, process definition id and activity definition
 * id, the users and groups that receive the work instead. ActivityRedirectionService loads and
 * replaces a user's rules as a whole.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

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
 * Work on an activity definition that would go to the source user goes to the target users and
 * groups instead.
 */
@Entity
@Table(name = "pwfl_activity_redirection")
@Getter
@Setter
public class ActivityRedirection {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * ActivityRedirectionService selects rules by sourceUser.userName.
     */
    @ManyToOne
    private User sourceUser;

    private String processDefId;

    private String activityDefId;

    /**
     * Starts empty so a new rule can be filled before saving; each target set has its own join
     * table.
     */
    @ManyToMany
    @JoinTable(name = "pwfl_redirection_user")
    private Set<User> targetUsers = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "pwfl_redirection_group")
    private Set<UserGroup> targetGroups = new HashSet<>();
}
