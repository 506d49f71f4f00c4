package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An association of document classes as a row.
 */
@Getter
@AllArgsConstructor
public class DocumentClassesAssociationTable {

    private Long id;
}
