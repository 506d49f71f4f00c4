/*
 * The base mapping for process activities, inherited by entities that extend it. It holds the id,
 * definition, state, performer, epoch-millisecond times and the set of assignee user names stored
 * in pwfl_activity_assignee.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity of a process: the users it is assigned to, its state and who performed it; its times and
 * deadline are epoch milliseconds.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class Activity {

    @Id
    private String id;

    private String processId;

    /**
     * This maps the same processId column read-only, so the link to the process is changed only by
     * setting processId.
     */
    @ManyToOne
    @JoinColumn(name = "processId", insertable = false, updatable = false)
    private ProcessEntity process;

    private String activityDefinitionId;

    private String name;

    @ManyToOne
    private ActivityState activityState;

    private String performer;

    private Long started;

    private Long lastStateTime;

    private Long deadline;

    private String deadlineName;

    /**
     * Assignees live in a separate table keyed by activity_id, one row per user name. Because the
     * field is a Set, a duplicate name is stored once.
     */
    @ElementCollection
    @CollectionTable(name = "pwfl_activity_assignee", joinColumns = @JoinColumn(name = "activity_id"))
    @Column(name = "userName")
    private Set<String> assignees = new HashSet<>();
}
