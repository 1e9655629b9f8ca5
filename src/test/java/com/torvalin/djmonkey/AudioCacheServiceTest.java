/*
 * Checks the audio cache service through both routes a client has into it: calls on the bound
 * service and intents sent to onStartCommand. Each test starts the service once with START, binds
 * to get the client, and then waits on the host for the broadcasts the service sends. The tests
 * cover status changes, saving and reloading the cache map, deleting cached files, merging another
 * map in, dropping items past capacity and saving when the service is destroyed. Some actions run
 * helper services the app starts, such as the loader and the saver, which the host's waits run in
 * turn.
 */
package com.torvalin.djmonkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String ACTION = "com.torvalin.djmonkey.AudioCache.action.";
    static final String EXTRA = "com.torvalin.djmonkey.extra.";
    /**
     * A key for cache entries only: no test here downloads it, and cachedFile writes its file
     * directly.
     */
    static final String URL = "http://127.0.0.1/music/track.mp3";

    AndroidHost host;
    ServiceController<AudioCacheService> controller;
    AudioCacheControl client;

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() throws Exception {
        host = new AndroidHost();
        controller = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
        // The binder returns the same instance the controller holds, so calls on client and on
        // controller.get() reach one service.
        client = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    /**
     * Reuses the started instance rather than building a new one; startId stays 2 on every call,
     * after the START command's 1.
     */
    void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 2);
    }

    /** A cached file for URL in the service's cache folder. */
    File cachedFile(String fileName) throws Exception {
        File file = new File(client.getCachePath(), fileName);
        // The cache folder may not exist yet in a new test.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        controller.get().cache.setFileName(URL, fileName);
        client.setItemFlag(URL, true);
        return file;
    }

    @Test
    public void startMakesTheChannelAndBoundChangesAreBroadcast() throws Exception {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel exists only because starting the service created it.
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        client.setItemStatus(URL, CacheItem.Status.QUEUED);
        Intent change = host.await(AndroidHost.CACHE + "STATUS_CHANGE");
        // The status travels as the enum's name and the key as the FILE extra.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.Status.QUEUED, client.getItem(URL).status);
        assertTrue(client.isItemTracked(URL));
    }

    @Test
    public void savedCacheLoadsBackThroughSwitchCache() throws Exception {
        client.setItemSizeAndStatus(URL, 42, CacheItem.Status.DOWNLOADED);
        client.setItemFlag(URL, true);
        // Saving runs the saver service, which the await below starts and lets write the file
        // "saved".
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", host.await(AndroidHost.CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Nothing has changed since, so a save only if changed starts no saver.
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // Null here means the second save started no saver, since the first one was taken by the
        // await above.
        assertNull(shadowOf(host.app).getNextStartedService());

        AudioCacheService.registerCache("saved", null);
        // The switch reads the map in the background: right after it nothing is cached, and the
        // item's size and status return only once LOADED has come.
        controller.get().switchCache("saved", false);
        assertFalse(client.isItemCached(URL));
        host.await(AndroidHost.CACHE + "LOADED");
        assertTrue(client.isItemCached(URL));
        assertEquals(42, client.getItem(URL).size);
        assertEquals(CacheItem.Status.DOWNLOADED, client.getItem(URL).status);
    }

    @Test
    public void missingCacheFileGivesError() throws Exception {
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        // A file that was never saved ends in the ERROR broadcast.
        host.await(AndroidHost.CACHE + "ERROR");
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile("track.mp3");
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", URL));
        Intent deleted = host.await(AndroidHost.CACHE + "DELETED");
        // TO_PATH carries the absolute path of the file the service removed.
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(client.isItemCached(URL));
        // Deleting keeps the item tracked but puts it back to READY.
        assertEquals(CacheItem.Status.READY, client.getItem(URL).status);

        // A folder that holds a file is not deleted.
        File folder = cachedFile("folder");
        // Swapping the file for a folder that holds an entry makes the delete fail, since a folder
        // with contents can't be deleted.
        folder.delete();
        new File(folder, "inside").mkdirs();
        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", URL));
        Intent error = host.await(AndroidHost.CACHE + "ERROR");
        assertEquals("Unable to delete " + folder.getAbsolutePath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item marked cached.
        assertTrue(client.isItemCached(URL));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        // A second map with one cached entry is written as the file "other" for the loader to
        // read.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached("http://127.0.0.1/other.mp3", true);
        AudioCacheSaver.write(host.app, "other", other);
        client.setItemStatus(URL, CacheItem.Status.QUEUED);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.await(AndroidHost.CACHE + "LOADED");
        assertTrue(client.isItemCached("http://127.0.0.1/other.mp3"));
        // Merging adds the other map's entries but keeps URL's status, set before the merge, as
        // QUEUED.
        assertEquals(CacheItem.Status.QUEUED, client.getItem(URL).status);
        // The file is removed after LOADED arrives, so the test waits for it to be gone before
        // checking the preference.
        host.idleUntil(() -> !host.app.getFileStreamPath("other").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_other", false));
    }

    @Test
    public void leastRecentlyUsedItemPastCapacityIsDroppedWithItsFile() throws Exception {
        File file = cachedFile("oldest.mp3");
        // URL was touched first, so adding defaultCapacity more items puts the cache one over
        // capacity (with N as capacity, N + 1 entries), and URL is the least recently used.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            client.setItemSize("http://127.0.0.1/" + i, i);
        }
        Intent deleted = host.await(AndroidHost.CACHE + "DELETED");
        // The one dropped is URL, reported under FROM_URI, while item 0, the oldest of the new
        // ones, stays tracked.
        assertEquals(URL, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(client.isItemTracked(URL));
        assertTrue(client.isItemTracked("http://127.0.0.1/0"));
    }

    @Test
    public void destroySavesAChangedMap() throws Exception {
        controller.get().switchCache("current", false);
        // No file named "current" exists, so the load gives ERROR, but "current" is still the
        // cache's file name.
        host.await(AndroidHost.CACHE + "ERROR");
        client.setItemStatus(URL, CacheItem.Status.QUEUED);
        // The change above marks the map changed, so destroying the service starts the saver,
        // which writes "current" with URL in it.
        controller.destroy();
        host.await("com.torvalin.djmonkey.AudioCacheSaver.broadcast.SAVED");
        assertTrue(AudioCacheLoader.read(host.app, "current").contains(URL));
    }
}
