package com.talrarex.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.activation.MimetypesFileTypeMap;

/**
 * Small helpers.
 */
public final class Tools {

    /** MIME types by file name */
    public static final MimetypesFileTypeMap MIMETYPES_FILE_TYPE_MAP = new MimetypesFileTypeMap();

    private Tools() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Base64 of the text's UTF-8 bytes (ids in links) */
    public static String encodeStringBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** the text percent-encoded as UTF-8, for a query value */
    public static String encodeJavaUTF8String(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** the text of a Base64 value; null when it is none */
    public static String decodeStringBase64(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
