package com.talrarex.util;

import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;

/**
 * HTTP header values.
 */
public final class HttpHeaders {

	private HttpHeaders() {
	}

	/** shown in the browser (inline) or saved (attachment); the name also RFC 5987-encoded */
	public static String getContentDisposition(String fileName, boolean inline) {
		return ContentDisposition.builder(inline ? "inline" : "attachment").filename(fileName, StandardCharsets.UTF_8).build().toString();
	}
}
