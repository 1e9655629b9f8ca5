/*
 * Keeps cache entries keyed by source URI in an access-ordered LinkedHashMap. Each get marks an
 * entry as most recently used, and an insertion past capacity evicts the least recently used
 * entry. Setters go through item, which creates entries on demand. Evicting a cached entry starts
 * a FileDeleteTask, whose result reaches deleteListener. Only file names are stored, and they are
 * joined to the Music subfolder whenever a path is needed. toJson and fromJson move the map to and
 * from the JSON file that the saver, loader and updater share.
 */
package com.torvalin.djmonkey;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URL. It keeps at most its capacity of items: past it, the least recently
 * used item is dropped and, where its file is cached, the file is deleted and deleteListener told.
 * Every setter creates the item it names.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean successful);
    }

    /**
     * With capacity 0 every item put is evicted at once, so EMPTY stays empty whatever is set on
     * it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final int capacity;
    /**
     * The third argument, true, selects access order: get and put move a key to the tail, while
     * containsKey and iteration leave the order alone. Example with capacity 2: put a, put b, get
     * a, then put c evicts b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            if (eldest.getValue().cached) {
                deleteFile(eldest.getKey(), pathOf(eldest.getValue().fileName));
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String fromUri, final String toPath) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onComplete(boolean deleted) {
                // The listener is read when the deletion finishes, not when it starts, so a
                // listener set in between still hears about it.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(fromUri, toPath, deleted);
                }
            }
        }).execute(toPath);
    }

    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setSize(String key, int size) {
        item(key).size = size;
    }

    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * An unknown key gives a fresh item that is not stored, so writing to it changes nothing. A
     * known key becomes most recently used, which means isCached, getFileName and getPath also
     * count as use.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The item's file in the cache folder, or "" while it has no file name.
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : pathOf(fileName);
    }

    private String pathOf(String fileName) {
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * The folder that downloads go to: the app's own under the shared Music folder.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "djmonkey").getAbsolutePath();
    }

    /**
     * The URL's last path segment, prefixed with a number where another item has that name.
     */
    public synchronized String createFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "track";
        }
        String fileName = name;
        // If another URI already owns song.mp3, the loop tries 1_song.mp3, then 2_song.mp3, and so
        // on. The URI's own entry never blocks its own name.
        for (int i = 1; isTaken(fileName, fromUri); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    private boolean isTaken(String fileName, String fromUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(fromUri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's items; where both have a key, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Locks are taken on other first, then on this. putAll inserts entries one by one, so a
        // combined size past capacity evicts the least recently used entries and deletes their
        // cached files. Afterwards both maps hold the same CacheItem objects.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /**
     * The cache file's format, which the saver, the loader and the updater alone use.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("size", item.size)
                    .put("cached", item.cached)
                    .put("status", item.status.name()));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text, int capacity) throws JSONException {
        JSONObject json = new JSONObject(text);
        // The map is built with no delete listener, so entries evicted while reading are dropped
        // without notice. An evicted entry already marked cached still has its file deleted. A
        // file with more entries than capacity keeps only the last ones read.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.fileName = entry.getString("fileName");
            item.size = entry.getInt("size");
            item.cached = entry.getBoolean("cached");
            // All four fields are required by the get calls, and valueOf needs a name that matches
            // a Status constant exactly.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
        }
        return map;
    }
}
