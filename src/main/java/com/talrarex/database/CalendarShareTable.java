package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user's calendar shared with another user or a group.
 */
@Entity
@Table(name = "pwfl_calendar_share")
@Getter
@Setter
public class CalendarShareTable {

    @Id
    @GeneratedValue
    private Long id;

    private String ownerId;

    private String shareUserId;

    private boolean isGroup;
}
