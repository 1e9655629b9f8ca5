/*
 * Writes an in-memory cache map held by AudioCacheService to private app storage as JSON. It runs
 * as a foreground IntentService and reports the outcome in a local broadcast that carries the
 * request's extras. The updater also uses write and showForeground.
 */
package com.torvalin.djmonkey;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) holds into the app's private file of
 * that name, then broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService.
     */
    static void showForeground(Service service) {
        // Called from onCreate, before any intent is handled, because a service started with
        // startForegroundService must enter the foreground promptly.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        // MODE_PRIVATE replaces the earlier contents rather than appending to them.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // A filename with no registered map ends as ERROR without touching the file.
        if (cache != null) {
            try {
                write(this, filename, cache);
                result = "SAVED";
            } catch (IOException | JSONException exception) {
                exception.printStackTrace();
            }
        }
        FileDownloader.broadcast(this, "com.torvalin.djmonkey.AudioCacheSaver.broadcast." + result, request);
    }
}
