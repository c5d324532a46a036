/*
 * Downloads a reply to a local file by reusing RequestTask's connection, status check and thread
 * handling, and replacing only read so the body streams to disk instead of into a string. Two
 * Common counters carry progress for other code to read while the task runs.
 */
package com.jalvoria.http;

import android.content.Context;

import com.jalvoria.Common;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Saves the reply of url to file, keeping Common.iDownloadFileSize and
 * Common.iDownloadFileCurrentSize up to date for the progress bar. postExecute gets the file's
 * path, or null when the download failed.
 */
public class DownloadRequestTask extends RequestTask {
    private final String file;

    public DownloadRequestTask(Context context, String file, RequestTaskInterface callback,
                               String url, String content, String method) {
        super(context, url, content, method, callback);
        this.file = file;
    }

    /** Saves the reply to file and gives the file's path. */
    @Override
    protected String read(HttpURLConnection conn) throws Exception {
        // getContentLength gives -1 when the server sends no length.
        Common.iDownloadFileSize = conn.getContentLength();
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
                // Added to, not set, so the count continues from whatever Common held before this
                // call.
                Common.iDownloadFileCurrentSize += len;
            }
        }
        return file;
    }
}
