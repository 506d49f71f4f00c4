package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A document class of the archive: its indexes, its actions and the largest file it takes (bytes, none when null).
 */
@Entity
@Table(name = "pwfl_docclass")
@Getter
@Setter
public class DocumentClass {

    @Id
    @GeneratedValue
    private Long id;

    private String name;

    private String description;

    private Long maxFileSize;

    @JsonIgnore
    @OneToMany(mappedBy = "documentClass")
    private List<DocumentClassIndex> indexes = new ArrayList<>();

    @JsonIgnore
    @OneToMany(mappedBy = "documentClass")
    private List<DocumentClassAction> actions = new ArrayList<>();
}
