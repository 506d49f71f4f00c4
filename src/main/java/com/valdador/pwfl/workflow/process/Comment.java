/*
 * Maps one comment on an activity, keyed by string process and activity ids;
 * ProcessService.deleteProcesses removes comments by processId.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's comment on an activity of a process.
 */
@Entity
@Table(name = "pwfl_comment")
@Getter
@Setter
public class Comment {

    @Id
    @GeneratedValue
    private Long id;

    private String processId;

    private String activityId;

    private String userId;

    /**
     * HQL uses comment and timestamp, while the table columns are commentText and commentTime.
     */
    @Column(name = "commentText")
    private String comment;

    @Column(name = "commentTime")
    private Long timestamp;
}
