/*
 * Runs one HTTP exchange on AsyncTask's background thread and hands the body text to a callback on
 * the main thread. open builds the connection and, for POST, already sends the body.
 * doInBackground then checks the status and calls read, which subclasses override to change what
 * is done with the body. Every failure path ends as a null result.
 */
package com.jalvoria.http;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the operator's server off the main thread. A POST carries content as its
 * body; a GET sends none. The reply text, or null on failure, goes to postExecute.
 */
public class RequestTask extends AsyncTask<String, Integer, String> {
    protected final Context context;
    protected final String url;
    protected final String content;
    protected final String method;
    protected final RequestTaskInterface callback;

    public RequestTask(Context context, String url, String content, String method,
                       RequestTaskInterface callback) {
        this.context = context;
        this.url = url;
        this.content = content;
        this.method = method;
        this.callback = callback;
    }

    protected HttpURLConnection open(String address) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // 15 s to connect and 30 s per read; a timeout throws and so becomes null.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        if ("POST".equals(method)) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                // A null content is sent as an empty body.
                out.write((content == null ? "" : content).getBytes("UTF-8"));
            }
        }
        return conn;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            // A URL passed to execute wins over the one given to the constructor.
            conn = open(params.length > 0 ? params[0] : url);
            // Any status other than 200 yields null without the body being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return read(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, after read has consumed the body.
                conn.disconnect();
            }
        }
    }

    /** The reply's text. */
    protected String read(HttpURLConnection conn) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        // Decoding once at the end keeps a UTF-8 character that is split across two 4096-byte
        // buffers intact.
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(String result) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.postExecute(result);
        }
    }
}
