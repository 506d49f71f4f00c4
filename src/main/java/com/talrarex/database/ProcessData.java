package com.talrarex.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A setting of a process definition (activityDefId "") or of one of its activities.
 */
@Entity
@Table(name = "pwfl_process_data")
public class ProcessData {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String processDefId;

    private String activityDefId;

    private String dataKey;

    private String dataValue;
}
