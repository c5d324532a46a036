/*
 * Callback contract through which RequestTask delivers its result string.
 */
package com.jalvoria.http;

/**
 * Receives the server's reply text on the main thread, or null when the request failed.
 */
public interface RequestTaskInterface {
    void postExecute(String result);
}
