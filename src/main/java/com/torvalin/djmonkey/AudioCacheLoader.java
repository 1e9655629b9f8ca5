/*
 * Runs as a queued background service that reads a saved cache file, parses it into an
 * AudioCacheMap and hands it to AudioCacheService. The updater also uses its read method. Every
 * outcome ends in one local broadcast that carries the request's extras.
 */
package com.torvalin.djmonkey;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file named by FILENAME into a map and registers it with
 * AudioCacheService.registerCache, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Decodes the whole file as UTF-8 JSON. The stream is closed by try-with-resources even when
     * parsing throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    AudioCacheService.defaultCapacity());
        }
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException exception) {
            // FileNotFoundException is an IOException, so it has to be caught before the broader
            // clause to be reported on its own.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException exception) {
            exception.printStackTrace();
        }
        FileDownloader.broadcast(this, "com.torvalin.djmonkey.AudioCacheLoader.broadcast." + result, request);
    }
}
