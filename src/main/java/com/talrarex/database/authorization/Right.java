package com.talrarex.database.authorization;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A right held by a user or a group. Right names are dotted paths ("System.Workflow.Calendar"); a
 * right covers every path below it.
 */
@Entity
@Table(name = "pwfl_right")
@Getter
@Setter
@NoArgsConstructor
public class Right {

    @Id
    @GeneratedValue
    private Long id;

    private String subject;

    private boolean isGroup;

    private String resource;

    public Right(String subject, boolean isGroup, String resource) {
        this.subject = subject;
        this.isGroup = isGroup;
        this.resource = resource;
    }
}
