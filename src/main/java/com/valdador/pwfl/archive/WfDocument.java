package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A document of the archive: a file of a document class.
 */
@Getter
@AllArgsConstructor
public class WfDocument {

    private WfFile file;

    public Long getDocumentClassId() {
        return file.getDocumentClass().getId();
    }
}
