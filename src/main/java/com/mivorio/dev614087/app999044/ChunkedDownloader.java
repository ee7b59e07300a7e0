/*
 * Streams an HTTP response into a file in one blocking call. It checks the status code and the
 * content type, then reports the content length. It copies the body through an 8 KB buffer into
 * the .part file, reporting progress every chunkSize bytes, and renames that file onto the target
 * only when the copy ends without a cancel. The callback both sizes the progress steps and decides
 * cancellation through the return value of onProgress. The connection is disconnected on every
 * exit path.
 */
package com.mivorio.dev614087.app999044;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download of a URL into a file. The data goes to a temporary file next to the target, which
 * is renamed to the target once complete; a failed or cancelled download leaves no file.
 */
final class ChunkedDownloader {
    /**
     * Appended to the target path to name the temporary file.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Sizes the chunks, hears the total and the progress, and cancels.
     */
    interface DownloadCallback {
        int getChunkSize();

        void setTotalBytes(long bytes);

        /**
         * Called after each chunk and at the end.
         *
         * @return true to cancel the download
         */
        boolean onProgress(long bytesSoFar);
    }

    private ChunkedDownloader() {
    }

    /**
     * Downloads uri into out. A cancelled download returns normally, without out.
     *
     * @param acceptHeader          the Accept header to send, or null
     * @param unacceptableMimeTypes content types refused with an IOException, or null
     * @throws IOException if the server is unreachable, answers with an error or a refused type,
     *                     or the file cannot be written
     */
    static void download(String uri, File out, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode performs the request, so a 4xx or 5xx answer aborts before any
            // temporary file exists and nothing needs deleting.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException(code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html"
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // unchanged.
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            File temp = new File(out.getPath() + TEMP_SUFFIX);
            boolean cancelled = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream os = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                    done += read;
                    // Reports once at least chunkSize new bytes have arrived since the last
                    // report. With chunkSize 65536 and full 8192-byte reads, onProgress fires at
                    // 65536, 131072 and so on. A chunkSize of 0 or less reports after every read.
                    if (done - reported >= chunkSize) {
                        reported = done;
                        cancelled = callback.onProgress(done);
                    }
                }
                // Reports the tail that is smaller than a chunk, so the last call sees the full
                // count; it is skipped when the last chunk report already carried that count.
                if (!cancelled && done > reported) {
                    cancelled = callback.onProgress(done);
                }
                complete = !cancelled;
            } finally {
                os.close();
                in.close();
                // Removes the partial file after a cancel or an exception while copying, so no
                // .part file is left behind.
                if (!complete) {
                    temp.delete();
                }
            }
            // renameTo signals failure by returning false rather than throwing, so the result is
            // checked and turned into an IOException.
            if (complete && !temp.renameTo(out)) {
                temp.delete();
                throw new IOException("Unable to write " + out);
            }
        } finally {
            connection.disconnect();
        }
    }
}
