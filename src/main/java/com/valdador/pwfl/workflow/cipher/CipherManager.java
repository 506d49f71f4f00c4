package com.valdador.pwfl.workflow.cipher;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

/**
 * Undoes the encryption of a stored file. Files are stored unencrypted, so the stream passes unchanged.
 */
public final class CipherManager {

    private CipherManager() {
    }

    public static InputStream decryptFile(InputStream in, WfFile file) {
        return in;
    }
}
