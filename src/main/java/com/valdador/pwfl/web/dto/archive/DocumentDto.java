package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document found in the archive.
 */
@Getter
@AllArgsConstructor
public class DocumentDto {

    private Long fileId;
    private String fileName;
    private String description;
    private Long documentClassId;
}
