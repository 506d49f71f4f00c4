/*
 * JPA entity of the pwfl_calendar_share table, with its id filled by the database's identity
 * column. DBManagement reads and writes these rows with plain SQL, building them through the full
 * constructor.
 */
package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A user's calendar shared with another user or with a group.
 */
@Entity
@Table(name = "pwfl_calendar_share")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class CalendarShareTable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String ownerId;

    private String sharedUser;

    /**
     * True when sharedUser holds a group name instead of a user name.
     */
    private boolean groupShare;

    /**
     * For a share not yet stored; the id stays null until the database assigns one.
     */
    public CalendarShareTable(String ownerId, String sharedUser, boolean groupShare) {
        this(null, ownerId, sharedUser, groupShare);
    }
}
