/*
 * Maps one named text value of an activity's context. ActivityService reads the rows of a process
 * and activity as a map, and creates one with the three-argument constructor when a name is new.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A variable of an activity's context.
 */
@Entity
@Table(name = "pwfl_variable")
@Getter
@Setter
@NoArgsConstructor
public class ProcessVariable {

    @Id
    @GeneratedValue
    private Long id;

    private String processId;

    private String activityId;

    private String name;

    /**
     * Always text; ActivityService stores the value's toString.
     */
    private String varValue;

    /**
     * Leaves varValue null; id is generated on save.
     */
    public ProcessVariable(String processId, String activityId, String name) {
        this.processId = processId;
        this.activityId = activityId;
        this.name = name;
    }
}
