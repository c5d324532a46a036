/*
 * gzip helpers that work entirely in memory: inflate expands a whole compressed array and deflate
 * compresses one. deflate is package-private, and Tools.XMLZIP calls it.
 */
package com.jalvoria.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIP {

    public static byte[] inflate(byte[] data) throws IOException {
        // Data without a gzip header makes this constructor throw an IOException to the caller.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        // Read only after the try has closed the stream, because closing writes the gzip trailer.
        return out.toByteArray();
    }
}
