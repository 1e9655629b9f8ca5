/*
 * Declares the per-item operations on the audio cache that a bound client calls, each keyed by the
 * source URI string: setters for flag, size and status, lookups of the cached file and its path,
 * deletion, and starting a download.
 */
package com.torvalin.djmonkey;

import android.app.PendingIntent;

/**
 * The audio cache's item methods, as a bound client calls them.
 */
public interface AudioCacheControl {
    void setItemFlag(String fromUri, boolean fileOk);
    void setItemSize(String fromUri, int size);
    void setItemStatus(String fromUri, CacheItem.Status status);
    void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status);
    String getItemFileName(String fromUri);
    String getItemPath(String fromUri);
    boolean isItemCached(String fromUri);
    boolean isItemTracked(String fromUri);
    CacheItem getItem(String fromUri);
    String getCachePath();
    boolean deleteItem(String fromUri);
    boolean downloadItem(String fromUri);
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
