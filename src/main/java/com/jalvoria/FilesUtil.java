/*
 * Writes and reads whole strings as UTF-8 in the app's private file area through Context. Both
 * methods catch I/O failures instead of throwing.
 */
package com.jalvoria;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the app's private setting files.
 */
public class FilesUtil {

    /**
     * mode goes straight to openFileOutput, so MODE_PRIVATE replaces the file and MODE_APPEND adds
     * to it; write errors are only printed.
     */
    public static void writeFiles(Context c, String name, String data, int mode) {
        try (FileOutputStream out = c.openFileOutput(name, mode)) {
            out.write(data.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the file does not exist or cannot be read.
     */
    public static String readFiles(Context c, String name) {
        try (FileInputStream in = c.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Decoding the whole buffer at once keeps a multi-byte character that is split across
            // 1024-byte reads intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
