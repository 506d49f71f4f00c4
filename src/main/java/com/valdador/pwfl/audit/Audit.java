/*
 * Entity of one audit record, whose parameters are stored in a separate name-value table that
 * loads eagerly. The creation time is set when the object is constructed, not when it is saved.
 * success stays false until it is set.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One audited operation: who did what, when, whether it succeeded and with which parameters.
 */
@Entity
@Table(name = "pwfl_audit")
@Getter
@Setter
@NoArgsConstructor
public class Audit {

    @Id
    @GeneratedValue
    private Long id;

    private String userId;

    @Enumerated(EnumType.STRING)
    private AuditTypes type;

    @Temporal(TemporalType.TIMESTAMP)
    private Date created = new Date();

    private boolean success;

    /**
     * Eager loading lets params be read after the saving session has closed. The value column is
     * declared 4000 characters long.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pwfl_audit_param")
    @MapKeyColumn(name = "name")
    @Column(name = "param_value", length = 4000)
    private Map<String, String> params = new HashMap<>();

    @Column(length = 4000)
    private String extraParam;

    /**
     * userId may be null here; the audit hook fills it from the session when the record is stored.
     */
    public Audit(String userId, AuditTypes type) {
        this.userId = userId;
        this.type = type;
    }
}
