/*
 * Static helpers that open a connection, check the answer's content type and stream the body to a
 * file. A caller opens the connection first, may check its type, and then calls downloadToFile,
 * which always disconnects.
 */
package com.beltedex.music_aymaneserhani;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader.
 */
final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * An HttpURLConnection for the URL, or null where it is not http or https. The user agent is
     * sent when it is not null.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException, rather than
        // returning null.
        URL target = new URL(url);
        if (!"http".equals(target.getProtocol()) && !"https".equals(target.getProtocol())) {
            // The caller must check for null, which a file: or content: URL gives here.
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Both timeouts are in milliseconds, and 0 means no limit.
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    /**
     * True when the answer's content type, without its parameters, is one of the given types.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection types) {
        String contentType = connection.getContentType();
        // Parameters after ';' are dropped and the rest is trimmed and lowercased, so "audio/MPEG;
        // charset=x" matches audio/mpeg; entries in types must therefore be lowercase. A missing
        // content type gives false.
        return contentType != null && types.contains(contentType.split(";")[0].trim().toLowerCase());
    }

    /**
     * Writes the answer's body to the file, reporting progress to the listener, until the body
     * ends or the listener is cancelled. An HTTP error status throws IOException. A download that
     * fails or is cancelled leaves no file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        try {
            // Reading the status code sends the request; a 404 or 500 throws before any file is
            // opened.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // -1 when the length is unknown; it is passed to the listener unchanged.
            long total = connection.getContentLengthLong();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                int count;
                // cancelled is checked before each read, so a cancel stops the copy after at most
                // one more buffer of up to 8192 bytes. For example, 20000 bytes arriving in full
                // reads report progress 8192, 16384 and then 20000.
                while (!listener.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    listener.onProgress(bytes, total);
                }
                // A cancel returns normally with the file deleted, so the caller can tell it from
                // success only by the listener's flag.
                complete = !listener.cancelled;
            } finally {
                // complete is still false here when a read or write threw, so the partial file is
                // removed before the exception leaves.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
