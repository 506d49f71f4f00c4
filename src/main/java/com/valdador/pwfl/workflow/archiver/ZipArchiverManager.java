package com.valdador.pwfl.workflow.archiver;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

/**
 * Undoes the compression of a stored file. Files are stored uncompressed, so the stream passes unchanged.
 */
public final class ZipArchiverManager {

    private ZipArchiverManager() {
    }

    public static InputStream uncompress(InputStream in, WfFile file) {
        return in;
    }
}
