/*
 * Streams one HTTP resource per queued intent into a local file and reports each stage in a local
 * broadcast. Its static broadcast method also serves the cache loader, saver and updater. The
 * connection is closed in finally whichever way the download ends.
 */
package com.torvalin.djmonkey;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH in the background. It broadcasts DOWNLOADING, PROGRESS
 * as the bytes arrive and DOWNLOADED, or ERROR with no file left at TO_PATH. Every broadcast
 * carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.torvalin.djmonkey.extra.";
    private static final String BROADCAST = "com.torvalin.djmonkey.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends action with the request's extras, as the audio cache's workers answer.
     */
    static void broadcast(Context context, String action, Intent request) {
        // Copying the request's extras lets a receiver match a reply to its request, for example
        // by FILENAME or KEY. Receivers' filters must list CATEGORY_DEFAULT, since every category
        // on an intent must appear in a filter for it to match.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File out = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // Sent before the connection opens, so a failure to connect still follows a
            // DOWNLOADING broadcast.
            broadcast(this, BROADCAST + "DOWNLOADING", request);
            // A URL whose scheme gives a connection that is not HTTP fails the cast with a
            // RuntimeException, which the catch below turns into ERROR.
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // This is -1 when the server sends no length, and PROGRESS then reports -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[64 * 1024];
                // read returns -1 at the end of the stream. Each pass sends one PROGRESS with the
                // running total, so a 200 KiB body gives at least four.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    os.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = new Intent(request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    broadcast(this, BROADCAST + "PROGRESS", progress);
                }
            }
            broadcast(this, BROADCAST + "DOWNLOADED", request);
        } catch (IOException | RuntimeException exception) {
            // Removes a partly written file. If no file was created, delete just returns false.
            out.delete();
            broadcast(this, BROADCAST + "ERROR", new Intent(request)
                    .putExtra(EXTRA + "ERROR_MESSAGE", exception.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
