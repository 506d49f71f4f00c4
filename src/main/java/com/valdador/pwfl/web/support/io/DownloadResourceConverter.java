/*
 * A Spring message converter that writes DownloadResource return values as file downloads. It
 * accepts every media type and refuses to read. On write it sets the content type, length and
 * disposition from the resource, then copies the stream into the body.
 */
package com.valdador.pwfl.web.support.io;

import com.talrarex.util.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.converter.AbstractHttpMessageConverter;

/**
 * Writes a {@link DownloadResource} as an attachment with the content type of its name.
 */
public class DownloadResourceConverter extends AbstractHttpMessageConverter<DownloadResource> {

    public DownloadResourceConverter() {
        // MediaType.ALL lets it answer whatever Accept header the client sends.
        super(MediaType.ALL);
    }

    @Override
    protected boolean supports(Class<?> type) {
        return DownloadResource.class.isAssignableFrom(type);
    }

    @Override
    protected DownloadResource readInternal(Class<? extends DownloadResource> type, HttpInputMessage input) {
        // Only writing is supported, so a request body is never read as a DownloadResource.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void writeInternal(DownloadResource resource, HttpOutputMessage output) throws IOException {
        // The type is guessed from the file name's extension, so report.pdf gives application/pdf.
        // An unknown extension falls back to application/octet-stream.
        output.getHeaders().setContentType(MediaTypeFactory.getMediaType(resource.getFileName()).orElse(MediaType.APPLICATION_OCTET_STREAM));
        // The length is the resource's size as given, so it must match the number of bytes in the
        // stream.
        output.getHeaders().setContentLength(resource.getSize());
        output.getHeaders().set("Content-Disposition", HttpHeaders.getContentDisposition(resource.getFileName(), false));
        // try-with-resources closes the resource's stream after the copy, even when the copy
        // fails; the response body itself is left open.
        try (InputStream in = resource.getInputStream()) {
            IOUtils.copy(in, output.getBody());
        }
    }
}
