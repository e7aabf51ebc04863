package com.sun.awc.mc.document;

/**
 * interface used for monitoring download progress.
 */
public interface DownloadListener {
    /**
     * Called when a chunk is received (primary for UI update).
     */
    void chunkReceived(byte[]buf, int start, int len, int tot);
    /**
     * Notification of when a download is complete
     */
    void downloadComplete();
    /**
     * Notification that the download has encountered an error.
     */
    void downloadError(String msg);
}
