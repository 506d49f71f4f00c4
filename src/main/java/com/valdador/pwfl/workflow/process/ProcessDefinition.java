/*
 * Maps one process definition per package id and version. ProcessService.definition finds the row
 * by these ids, or creates it when a process moves version.
 */
package com.valdador.pwfl.workflow.process;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A process definition of one loaded version of an XPDL package.
 */
@Entity
@Table(name = "pwfl_process_definition")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ProcessDefinition {

    @Id
    @GeneratedValue
    private Long id;

    private String processDefinitionId;

    private String packageId;

    /**
     * Stored as text; moveToVersion passes String.valueOf of the int, so 3 becomes "3".
     */
    private String packageVersion;

    private String name;
}
