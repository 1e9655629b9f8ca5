/*
 * Marks one entry as downloaded directly in the saved cache file. It reads the file into a fresh
 * map, updates the entry and writes the file back, with no in-memory map involved.
 */
package com.torvalin.djmonkey;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as cached and downloaded at PATH in the cache file named by
 * AUDIO_CACHE_FILENAME, then broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.torvalin.djmonkey.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // A missing file raises FileNotFoundException, an IOException, so here it ends as
            // ERROR. The fresh map has no listeners, so setStatus below notifies nobody.
            AudioCacheMap cache = AudioCacheLoader.read(this, filename);
            // Only the name of PATH is kept. getPath later joins that name to getDirectory, so the
            // two paths agree only when PATH lies in that folder.
            cache.setFileName(key, new File(request.getStringExtra(EXTRA + "PATH")).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            result = "SAVED";
        } catch (IOException | JSONException exception) {
            exception.printStackTrace();
        }
        FileDownloader.broadcast(this, "com.torvalin.djmonkey.AudioCacheUpdater.broadcast." + result, request);
    }
}
