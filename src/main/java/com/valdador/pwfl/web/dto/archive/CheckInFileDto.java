package com.valdador.pwfl.web.dto.archive;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

/**
 * A new version of a checked-out file.
 */
@Getter
@Setter
public class CheckInFileDto {

    private MultipartFile file;
    private String description;
    private Long parentFileId;
    private String comment;
}
