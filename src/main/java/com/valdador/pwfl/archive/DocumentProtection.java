/*
 * Entity of a per-user or per-group filter on a document class, holding its condition as a string.
 * The class is mapped twice on the same column: as the plain docClassId that queries filter by,
 * and as a read-only lazy association that creates no database foreign key.
 */
package com.valdador.pwfl.archive;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A protection of a document class for a user or group: only documents meeting the condition are shown.
 */
@Entity
@Table(name = "pwfl_doc_protection")
@Getter
@Setter
public class DocumentProtection {

    @Id
    @GeneratedValue
    private Long id;

    private Long docClassId;

    private String userId;

    private boolean isGroup;

    private String condition;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docClassId", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private DocumentClass documentClass;

    public boolean getIsGroup() {
        return isGroup;
    }
}
