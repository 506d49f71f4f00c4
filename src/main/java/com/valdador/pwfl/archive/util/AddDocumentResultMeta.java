package com.valdador.pwfl.archive.util;

import com.valdador.pwfl.archive.WfDocument;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The added document and whether it became a new version of an existing one.
 */
@Getter
@AllArgsConstructor
public class AddDocumentResultMeta {

    private WfDocument document;

    private Boolean savedAsNewVersion;
}
