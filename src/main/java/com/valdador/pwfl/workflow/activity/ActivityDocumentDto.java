package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.DocumentClass;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * A file of an activity as the activity's document list shows it.
 */
@Getter
@Builder
public class ActivityDocumentDto {

    private Long id;
    private String fileName;
    private String description;
    private Date fileDate;
    private Long size;
    private String uploader;
    private DocumentClass documentClass;
    private String attacher;
}
