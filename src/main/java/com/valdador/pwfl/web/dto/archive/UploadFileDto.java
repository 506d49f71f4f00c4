package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

/**
 * An uploaded document: the file, its class and index values ({@code indexes[<id>]=value}), and the process or
 * activity it joins.
 */
@Getter
@Setter
public class UploadFileDto {

    private MultipartFile file;
    private Long documentClassId;
    private String description;
    private String processId;
    private String activityId;
    private Map<Long, Object> indexes;
    private boolean newVersion;
}
