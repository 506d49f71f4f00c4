/*
 * Maps a process instance by its string id, linked to the definition row of the package version it
 * runs; moveToVersion swaps that link.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A process instance; its times are epoch milliseconds.
 */
@Entity
@Table(name = "pwfl_process")
@Getter
@Setter
public class ProcessEntity {

    /**
     * Not generated, so the id must be set before saving.
     */
    @Id
    private String id;

    private String name;

    private String description;

    private String state;

    private String initiator;

    /**
     * Primitive longs, so unset times read as 0.
     */
    private long created;

    private long started;

    private long lastStateTime;

    @ManyToOne
    private ProcessDefinition processDefinition;
}
