package com.valdador.pwfl.workflow.activity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A state of activities, named as the engine names it (open.running, closed.completed, ...).
 */
@Entity
@Table(name = "pwfl_activity_state")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ActivityState {

    @Id
    private String name;
}
