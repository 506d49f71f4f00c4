package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What a new document is made of: its class, file, index values and the process or activity it joins.
 */
@Getter
@Setter
public class DocumentDefinition {

    private Long documentClassId;
    private String fileName;
    private String description;
    private String userName;
    private InputStream inputStream;
    private String processId;
    private String activityId;
    private Map<Long, Object> indexes;
    private boolean saveAsNewVersion;
}
