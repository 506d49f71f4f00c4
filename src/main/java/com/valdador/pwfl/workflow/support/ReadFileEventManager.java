package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.support.exception.ReadFileEventException;

import java.io.InputStream;

/**
 * Hands a file being read to the registered read listeners, which may refuse it; none is registered, so the
 * stream passes unchanged.
 */
public final class ReadFileEventManager {

    private ReadFileEventManager() {
    }

    public static InputStream execute(InputStream in, WfFile file, String mimeType, String processId, String activityId,
            String userName) throws ReadFileEventException {
        return in;
    }
}
