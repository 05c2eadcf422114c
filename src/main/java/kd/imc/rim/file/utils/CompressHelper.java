/*
 * Turns a Base64 string that wraps gzip-compressed bytes back into UTF-8 text, entirely in memory.
 */
package kd.imc.rim.file.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class CompressHelper {

    /**
     * Base64 解码后 gzip 解压，得到文本（UTF-8）；空串得空串
     */
    public static String decodeBase64AndGZip(String base64Gzip) throws IOException {
        // Null and empty input return an empty string here, before the Base64 decoder or the gzip
        // reader is reached.
        if (base64Gzip == null || base64Gzip.isEmpty()) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Malformed Base64 makes the JDK decoder throw IllegalArgumentException, while data that
        // is not gzip surfaces as an IOException from the gzip stream.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64Gzip)))) {
            byte[] buf = new byte[8192];
            // With a non-empty buffer, read returns -1 only at end of stream, so the loop stops
            // exactly when the data runs out.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
