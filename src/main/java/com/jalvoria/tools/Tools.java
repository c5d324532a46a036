/*
 * Prepares byte arrays for sending gzip-compressed without compressing them twice.
 */
package com.jalvoria.tools;

import java.io.IOException;

public class Tools {

    /**
     * Gives the bytes gzip-compressed; bytes that already start with the gzip magic are returned
     * as they are.
     */
    public static byte[] XMLZIP(byte[] data) {
        // Masking with 0xff compares the signed bytes as values from 0 to 255.
        if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            return data;
        }
        try {
            return GZIP.deflate(data);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the input comes back uncompressed.
            return data;
        }
    }
}
