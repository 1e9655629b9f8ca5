/*
 * A mutable record whose package-private fields AudioCacheMap reads and sets directly. A new item
 * has an empty file name, size 0, is not cached and has status READY.
 */
package com.torvalin.djmonkey;

/**
 * One cached URL: the name of its file in the cache folder, its size, whether the file is there,
 * and the status of its download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    int size;
    boolean cached;
    Status status = Status.READY;

    /**
     * What an unknown key gives: no file, not cached, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
