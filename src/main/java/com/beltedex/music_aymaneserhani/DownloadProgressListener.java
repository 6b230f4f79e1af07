/*
 * Shared by one download between two threads: HttpUtils.downloadToFile calls onProgress after each
 * buffer on the worker thread and checks cancelled before each read.
 */
package com.beltedex.music_aymaneserhani;

/**
 * Hands a download's progress to its FileDownloader, and tells HttpUtils.downloadToFile when the
 * download is cancelled.
 */
public class DownloadProgressListener {

    /**
     * Set by FileDownloader on the main thread, read on its worker thread.
     */
    volatile boolean cancelled;

    private final FileDownloader downloader;
    private final String source;

    public DownloadProgressListener(FileDownloader downloader, String source) {
        this.downloader = downloader;
        this.source = source;
    }

    /**
     * total is -1 when the server sent no content length; it reaches broadcastProgress unchanged.
     */
    void onProgress(long bytes, long total) {
        downloader.broadcastProgress(source, bytes, total);
    }
}
