/*
 * Stream helper that reads a whole body into a string.
 */
package com.obterex.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LibIOUtils {

    /**
     * Reads the stream to its end and closes it.
     */
    public static String toString(InputStream input, String charset) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
            }
            // Decodes once at the end, so a multi-byte character split across two 4096-byte reads
            // still decodes whole; an unknown charset throws UnsupportedEncodingException.
            return output.toString(charset);
        } finally {
            input.close();
        }
    }
}
