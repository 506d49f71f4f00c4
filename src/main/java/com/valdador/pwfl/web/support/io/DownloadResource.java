package com.valdador.pwfl.web.support.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.SneakyThrows;

/**
 * A file to send as a download: its name, size and content; {@link DownloadResourceConverter} writes it.
 */
@Getter
@AllArgsConstructor
public class DownloadResource {

    private String fileName;
    private long size;
    private InputStream inputStream;

    public DownloadResource(File file) {
        this(file.getName(), file.length(), open(file));
    }

    @SneakyThrows
    private static InputStream open(File file) {
        return new FileInputStream(file);
    }
}
