package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored file (one version of a document) with its index values; the bytes lie in the home folder's files/.
 * Its class and version are set once: the controllers clear them on the answer without touching the row.
 */
@Entity
@Table(name = "pwfl_file")
@Getter
@Setter
public class WfFile {

    @Id
    @GeneratedValue
    private Long id;

    private String fileName;

    private String systemFileName;

    /** folder below the home folder's files/ */
    private String path;

    private String description;

    private Date fileDate;

    private Long size;

    private String uploader;

    private String checkedOutBy;

    @ManyToOne
    @JoinColumn(name = "docClassId", updatable = false)
    private DocumentClass documentClass;

    @ManyToOne
    @JoinColumn(name = "versionId", updatable = false)
    private WfFileVersion version;

    @JsonIgnore
    @ElementCollection
    @CollectionTable(name = "pwfl_file_index", joinColumns = @JoinColumn(name = "fileId"))
    @MapKeyColumn(name = "indexId")
    @Column(name = "indexValue")
    private Map<Long, String> indexValues = new HashMap<>();

    @JsonIgnore
    public String getFullPath() {
        return new File(new File(System.getProperty("plusworkflow.home"), "files/" + path), systemFileName).getPath();
    }
}
