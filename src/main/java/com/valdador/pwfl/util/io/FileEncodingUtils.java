package com.valdador.pwfl.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The encoding an XML file declares.
 */
public final class FileEncodingUtils {

    private static final Pattern DECLARATION = Pattern.compile("<\\?xml[^>]*encoding=[\"']([\\w.:-]+)[\"']");

    private FileEncodingUtils() {
    }

    /** the encoding of the XML declaration (UTF-8 when none); the stream (mark supported) is left at its start */
    public static Charset detectXmlEncoding(InputStream in) throws IOException {
        in.mark(1024);
        byte[] head = new byte[1024];
        int read = in.read(head);
        in.reset();
        Matcher m = DECLARATION.matcher(new String(head, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1));
        return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
    }
}
