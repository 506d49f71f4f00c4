/*
 * Persistent index of a document class: its name, type, allowed values and patterns. The owning
 * class loads lazily and is left out of JSON. The patterns load eagerly with the index.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An index (field) of a document class; values lists the allowed values joined by ";".
 */
@Entity
@Table(name = "pwfl_docclass_index")
@Getter
@Setter
public class DocumentClassIndex {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private String description;

    private String type;

    /**
     * Stored in column indexValues. For example, "red;green;blue" lists three allowed values.
     */
    @Column(name = "indexValues")
    private String values;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docClassId")
    private DocumentClass documentClass;

    /**
     * Value objects held in their own table, joined by indexId. They have no identity of their own
     * and are stored and loaded with the index.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pwfl_docclass_index_pattern", joinColumns = @JoinColumn(name = "indexId"))
    private List<DocumentClassIndexPattern> patterns = new ArrayList<>();
}
