package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.FileAction;
import com.valdador.pwfl.archive.WfFile;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file of a process with what the logged user may do with it.
 */
@Getter
@AllArgsConstructor
public class FileDto {

    private WfFile file;
    private List<FileAction> actions;
}
