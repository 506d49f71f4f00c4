package com.valdador.pwfl.web.dto.archive;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.web.multipart.MultipartFile;

/**
 * A change of a stored file: new index values and, when given, a new version of its content.
 */
@Getter
@Setter
public class ChangeFileDto {

    private MultipartFile file;
    private Long fileId;
    private Map<Long, Object> indexes;
}
