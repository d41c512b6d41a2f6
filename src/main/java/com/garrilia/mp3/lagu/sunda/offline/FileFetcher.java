package com.garrilia.mp3.lagu.sunda.offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting progress to a listener that can stop it.
 */
final class FileFetcher {
    interface ProgressListener {
        /** How many bytes to fetch between two progress reports. */
        int getBufferSize();

        /** Called with the bytes fetched so far; returning true stops the fetch. */
        boolean onProgress(long progress);

        /** Called once before the first report with the length the server gave, or -1. */
        void setTotalBytes(long total);
    }

    private FileFetcher() {
    }

    /**
     * Fetches fromUri into toFile. A server error or a content type in unacceptableMimeTypes
     * throws. When the listener stops the fetch, or it fails while writing, the partial file is removed.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean opened = false;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            int reportEvery = listener.getBufferSize();
            byte[] buffer = new byte[8192];
            long progress = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                opened = true;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (progress - reported >= reportEvery) {
                        reported = progress;
                        stopped = listener.onProgress(progress);
                    }
                }
            }
            if (!stopped && progress != reported) {
                stopped = listener.onProgress(progress);
            }
            complete = !stopped;
        } finally {
            connection.disconnect();
            if (opened && !complete) {
                toFile.delete();
            }
        }
    }
}
