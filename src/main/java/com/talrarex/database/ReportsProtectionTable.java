/*
 * JPA entity of table pwfl_report_protection; each row grants one subject access to one report.
 */
package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user or group allowed to see a report.
 */
@Entity
@Table(name = "pwfl_report_protection")
@Getter
@Setter
public class ReportsProtectionTable {

    @Id
    @GeneratedValue
    private Long id;

    private Long reportId;

    private String userId;

    /**
     * When true, userId names a group rather than a user.
     */
    private boolean isGroup;
}
