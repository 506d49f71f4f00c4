/*
 * Entity that places one stored file in its document's version chain. versionNumber counts up from
 * 1, parentFile names the previous version's file, and newestFile names the current latest file,
 * which all versions share so they can be found together. All three links are lazy and left out of
 * JSON.
 */
package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
 * The place of a file among the versions of its document: the previous version (parentFile) and the newest one.
 */
@Entity
@Table(name = "pwfl_file_version")
@Getter
@Setter
public class WfFileVersion {

    @Id
    @GeneratedValue
    private Long id;

    private Integer versionNumber;

    private String comment;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fileId")
    private WfFile file;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "newestFileId")
    private WfFile newestFile;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parentFileId")
    private WfFile parentFile;
}
