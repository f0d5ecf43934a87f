/*
 * Provides the steps of an HTTP download. openConnection makes a GET request and turns error
 * statuses into exceptions, and matchesContentType checks the response's media type. writeToFile
 * then streams the body to a file and reports progress as it goes. The callback sets the reporting
 * interval through getChunkSize and may stop the download from onProgress; a stopped or failed
 * download leaves no file behind.
 */
package com.mivorio.dev459376.app973202;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP download steps for FileDownloader.
 */
public final class FileDownloadHelper {

    /**
     * Told of a download's size and progress; onProgress returns true to stop the download.
     */
    public interface ProgressCallback {
        int getChunkSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileDownloadHelper() {
    }

    /**
     * Opens a GET connection, with the Accept and User-Agent headers when given. An HTTP error
     * status throws an IOException that names it.
     */
    public static HttpURLConnection openConnection(String uri, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and waits for the status, so the timeouts apply here.
        // Any status from 400 up, such as 404 or 503, disconnects and throws.
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /**
     * True when the response's content type, without its parameters, is one of the types.
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        // Drops the parameters: "audio/mpeg; charset=x" becomes "audio/mpeg", which is then
        // compared without regard to case.
        String mediaType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(mediaType)) return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file, telling the callback the size and the bytes written
     * after each chunk and at the end. A download the callback stops, or that fails, is deleted.
     */
    public static void writeToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        // getContentLengthLong gives -1 when the server sends no length, and the callback receives
        // that value as it is.
        callback.setTotalBytes(connection.getContentLengthLong());
        long written = 0;
        long reported = 0;
        boolean stopped = false;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                // Progress is reported only once at least one chunk has been written since the
                // last report. With a chunk of 65536 and reads of at most 8192 bytes, the callback
                // runs no more often than every eighth read.
                if (written - reported >= callback.getChunkSize()) {
                    reported = written;
                    if (callback.onProgress(written)) {
                        stopped = true;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // A failed read or write deletes the partial file before the exception propagates; the
            // finally block disconnects in every case.
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        // The final call reports the full count even when it is below a chunk, and a stop here or
        // earlier deletes the file. Because of ||, the final call is skipped when stopped is
        // already true.
        if (stopped || callback.onProgress(written)) {
            file.delete();
        }
    }
}
