/*
 * A callback told the new status of the cache item under a key.
 */
package com.torvalin.djmonkey;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
