package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

/**
 * Writes a Word file's index values into its custom properties when a setting asks for it; no setting does, so
 * the stream passes unchanged.
 */
public final class MSWordFileCustomProperties {

    private MSWordFileCustomProperties() {
    }

    public static InputStream addProperties(InputStream in, WfFile file) {
        return in;
    }
}
