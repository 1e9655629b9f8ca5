/*
 * Runs an Android service that tracks downloaded audio items in an in-memory AudioCacheMap keyed
 * by source URI, starts downloads through FileDownloader, and hands the map to AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services by file name. Work arrives as onStartCommand
 * actions or as direct calls through the binder. Results come back as app-local broadcasts, which
 * the four inner receivers turn into status changes, new local broadcasts, notification updates
 * and foreground releases. The receivers, broadcast helpers and action handlers share currentFile,
 * pendingUrls, foregroundCount, the access and save timestamps, and the static cacheMaps registry.
 * onCreate must run first, because it sets localBroadcastManager, which every broadcast helper and
 * receiver registration uses.
 */
package com.torvalin.djmonkey;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Set in onCreate, so a broadcast helper called before onCreate has run would find it null.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the active map belongs to; empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and download() stamps it on each request so the
     * downloader receiver can tell whether a result belongs to the active map.
     */
    String currentFile = "";
    /**
     * Stamped on every item status change and on each completed load; isSaveNeeded compares it
     * with lastSavedTime.
     */
    private long lastAccessTime;
    /**
     * Set only when the saver reports SAVED for the file in pendingSaveFile.
     */
    private long lastSavedTime;
    /**
     * Incremented by every download() call that gets past the pending check; its early returns
     * take that back. It is decremented once for each finished, cancelled or failed pending
     * download.
     * When it reaches zero it is clamped there, changes are saved and the foreground notification
     * is removed.
     */
    private int foregroundCount;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File the saver is currently writing, or "" once a SAVED, CANCELLED or ERROR reply for it has
     * arrived; startSaver drops a second request for the same name while it is set.
     */
    private String pendingSaveFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File the loader is currently reading, or ""; startLoader skips a request for this name, and
     * only loader replies that match it are acted on.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File to load once the running save ends; each saver reply starts the loader for it and
     * clears it, and startLoader clears it too when it starts that same file.
     */
    private String queuedFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs with a download in flight. It is created on first use and set back to null when it
     * empties, so isPending checks for null before using it.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update changes the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives each status change after the local broadcast when it is not null.
     */
    private StatusListener externalListener;
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() { return 1024; }
    /**
     * Static registry from cache file name to map, created on the first registerCache call;
     * getCache returns null until then. Being static, it lives beyond any one service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the map's delete result into a DELETED broadcast, or an ERROR broadcast whose
     * localized message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromUri, String toPath, boolean successful) {
            if(successful) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Active map. This initializer runs before onCreate, which then attaches statusListener to it;
     * until then status changes on it go unreported.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Reports each item status change as a STATUS_CHANGE broadcast carrying the status name and
     * key, then forwards it to externalListener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // This stamp is what marks the cache dirty: with lastSavedTime at 1000 and a change at
            // 2000, isSaveNeeded stays true until a later SAVED reply moves lastSavedTime past
            // 2000.
            lastAccessTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvalin.djmonkey.extra.STATUS", status.name());
            intent.putExtra("com.torvalin.djmonkey.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A blank name is ignored. A non-null cache is stored under the name, replacing any earlier
     * map; a null cache removes the entry, so passing null unregisters the name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            // Nothing to do
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheMaps.put(filename, cache);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a blank name, before any map has been registered, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Records a true flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; for "a.cache" the key is "notfound_a.cache". apply() writes to disk
     * asynchronously. A blank name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call counts one outstanding user of the foreground state. Every call uses the same
     * notification id, so repeated calls replace a single notification rather than adding more.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back one showForeground call, for a download that did not start or one that ended.
     */
    private void releaseForeground() {
        // With two downloads running the count is 2: the first release leaves 1 and the service
        // stays in the foreground; the second reaches 0, starts a save if anything changed and
        // removes the notification.
        foregroundCount--;
        if (foregroundCount <= 0) {
            // Clamping keeps a surplus release, such as a second finish broadcast for one URL,
            // from driving the count negative and swallowing a later download's increment.
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Does nothing for a blank name or a null map. The intent carries only the file name, so the
     * map is registered under that name before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // A request for the file already being saved is dropped; a different name replaces
                // pendingSaveFile, after which saver replies for the earlier name are ignored.
                if (!filename.equals(pendingSaveFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.torvalin.djmonkey.extra.FILENAME", filename);
                    pendingSaveFile = filename;
                    // ContextCompat calls startForegroundService on Android 8 and later, which
                    // obliges the started service to call startForeground shortly after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Both timestamps start at 0, so a freshly created service needs no save until a status change
     * or a load stamps lastAccessTime.
     */
    private boolean isSaveNeeded() {
        return (lastAccessTime > lastSavedTime);
    }

    /**
     * Saves under currentFile; while currentFile is still empty, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Posts to the "audio_cache" channel created in onCreate on Android 8 and later. Ongoing and
     * alert-once settings let progress updates refresh it without sounding again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The broadcast helpers send app-local broadcasts with CATEGORY_DEFAULT and the related URI,
     * path or file name as extras; listeners tell them apart by action string.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.djmonkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.djmonkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.djmonkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.djmonkey.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE extra and no ERROR_MESSAGE, so
     * listeners have to cope with the message being absent.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileOrUrl, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.djmonkey.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.djmonkey.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torvalin.djmonkey.extra.FILE", fileOrUrl);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set ignores duplicates, so a DOWNLOADING broadcast for a URL already added by download()
     * leaves a single entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return ((pendingUrls != null) && (url != null) && (pendingUrls.contains(url)));
    }

    /**
     * Saves the active map under the given name even when that name differs from currentFile.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * A blank name, or the file already loading, is skipped. The loader gets only the file name
     * and is started with plain startService, not as a foreground service.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torvalin.djmonkey.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // Clearing the queued name here keeps a later saver reply from starting a second
                // load of the same file.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under filename the active one. When none is registered, a fresh
     * empty map is registered under the name and the loader is started; a second call for that
     * name before loading ends finds that map and does not load again.
     */
    final void switchCache(String filename, boolean save) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else {
            // A registered map may have been created without this service's listeners, so both are
            // attached before it becomes active.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // With save true, the outgoing map is merged into the incoming one; when both are the
            // same object no merge is done.
            if (save && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set in both branches, so later downloads and saves use the new file name.
        currentFile = filename;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the receiver registrations below, which all go through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; this one is low importance, hidden on
        // the lock screen, without badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only when it is missing or is the shared EMPTY map, so that listeners
        // are never attached to EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered once per instance; the null checks guard against a repeat
        // registration, and onDestroy sets them back to null.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djmonkey.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.torvalin.djmonkey.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.torvalin.djmonkey.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.torvalin.djmonkey.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djmonkey.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djmonkey.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.torvalin.djmonkey.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djmonkey.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Resetting to "" before any save lets the equals checks in the saver receiver run
            // against a non-null value.
            pendingSaveFile = "";
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djmonkey.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.torvalin.djmonkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.torvalin.djmonkey.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djmonkey.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.djmonkey.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.torvalin.djmonkey.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.torvalin.djmonkey.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM fall through without work, and an
        // unknown action does nothing.
        String action = intent.getAction();

        if(action.equals("com.torvalin.djmonkey.AudioCache.action.START")) {
        }
        else if(action.equals("com.torvalin.djmonkey.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
            // A blank file name falls back to currentFile when one is set; otherwise the blank
            // name goes on to the saver, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvalin.djmonkey.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save runs unconditionally; with true it runs only if
            // something changed since the last completed save.
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        }
        else if(action.equals("com.torvalin.djmonkey.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0){
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if(action.equals("com.torvalin.djmonkey.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.torvalin.djmonkey.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvalin.djmonkey.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvalin.djmonkey.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is carried through to the downloader and sent back when
            // the file arrives.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.djmonkey.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.torvalin.djmonkey.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound through the returned binder can call the public methods directly instead
        // of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver has been unregistered, so this instance does not see the
        // reply to this last save.
        saveIfChanged();
        if(cache != null) {
            // The map can stay reachable through the static cacheMaps, so its listeners are
            // cleared to stop it calling into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The item accessors below all check for a null map, which onDestroy leaves behind, and then
     * return "", false, CacheItem.empty() or do nothing.
     */
    public final void setItemFlag(String fromUri, boolean fileOk) {
        if (cache != null) {
            cache.setCached(fromUri, fileOk);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndStatus(fromUri, size, status);
        }
    }

    public final String getItemFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final boolean isItemCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final boolean isItemTracked(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns true only when there is a map and a non-blank URI, NetworkChecker reports the
     * network available, and the item is marked cached; otherwise false and nothing changes. A
     * cached item whose path is blank still returns true with no change.
     */
    public final boolean deleteItem(final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (NetworkChecker.isAvailable()) {
                final String toPath;
                if (cache.isCached(fromUri)) {
                    toPath = cache.getPath(fromUri);
                    if ((toPath != null) && (toPath.length() > 0)) {
                        File out = new File(toPath);
                        if (out.exists()) {
                            // The delete runs asynchronously, so true is returned before the file
                            // is gone and the outcome arrives later in the callback.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    // On success the item is unmarked and reset to READY before
                                    // DELETED is broadcast, so listeners see the updated state.
                                    if (result) {
                                        cache.setCached(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        }
                        else {
                            // The file is already gone, so the item is only unmarked and reset to
                            // READY, without a broadcast.
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, the file is already cached on disk, or a
     * download was started; false for a missing map, a blank URI or no network, after releasing
     * the foreground count it took.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URL returns before showForeground, so asking twice for the same URL adds only
        // one count.
        if (isPending(fromUri)) {
            return true;
        }
        // This runs before the checks below, so the method's early returns release it again.
        showForeground(getNotificationBuilder().setContentText("").build());

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // An item marked cached whose file no longer exists falls through and is downloaded
            // again; with overwrite true the cache check is skipped entirely.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                File out = new File(toPath);
                if (out.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releaseForeground();
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // The item is QUEUED before the downloader starts; the downloader receiver moves
                // it on to DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing, so the downloader can write into
                // it.
                new File(cache.getDirectory()).mkdirs();
                String toPath = cache.createFileName(fromUri);
                // The name is stored in the map first, and TO_PATH below is read back from the
                // map, so the downloader writes to the path the map reports.
                cache.setFileName(fromUri, toPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                intent.putExtra("com.torvalin.djmonkey.extra.FROM_URI", fromUri);
                intent.putExtra("com.torvalin.djmonkey.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.torvalin.djmonkey.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("com.torvalin.djmonkey.extra.AUTOPLAY", autoplay);
                // Tags the request with the active file name; if the active map changes before the
                // download ends, the receiver forwards the result to the updater for this name.
                intent.putExtra("com.torvalin.djmonkey.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.torvalin.djmonkey.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.torvalin.djmonkey.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.torvalin.djmonkey.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.torvalin.djmonkey.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);
                // Recorded after the downloader is started; until a finish, cancel or error reply
                // removes it, repeated requests for the URL return early.
                addPendingUrl(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /**
     * Receives FileDownloader broadcasts. A result is handled for the active map when its file tag
     * matches currentFile or the active map already tracks the URI; otherwise, for DOWNLOADED
     * only, it is passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null) && (filename.equals(currentFile));
            // This branch does not return; the checks below compare the action again, so none of
            // them runs for DOWNLOADING.
            if ("com.torvalin.djmonkey.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.torvalin.djmonkey.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Records the URL as pending even for a download this instance did not start,
                    // so later downloadItem calls for it return early.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.torvalin.djmonkey.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.torvalin.djmonkey.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // A cancelled PendingIntent throws CanceledException, which is caught so
                        // that only playback is skipped and the rest of the handling goes on.
                        if(intent.getBooleanExtra("com.torvalin.djmonkey.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.djmonkey.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        // Computed before the URL is removed, because isPending is false once it
                        // has been taken out of the set.
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            releaseForeground();
                        }
                    }
                    // Can also run after the branch above, when the tag is another file but the
                    // active map tracks the URI; both maps then get the result.
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.torvalin.djmonkey.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty()) &&
                            (toPath != null) && (!toPath.isEmpty()))
                        {
                            Intent updateIntent = new Intent(
                                    "com.torvalin.djmonkey.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // The updater gets every extra of the original broadcast, including
                            // AUTOPLAY, plus the file name, KEY and PATH it reports back with.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.torvalin.djmonkey.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.torvalin.djmonkey.extra.KEY", fromUri);
                            updateIntent.putExtra("com.torvalin.djmonkey.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }

            if ("com.torvalin.djmonkey.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.contains(fromUri))) {
                    long downloadedBytes = intent.getLongExtra(
                            "com.torvalin.djmonkey.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.torvalin.djmonkey.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.torvalin.djmonkey.extra.TO_PATH");
                    // Reduces the path to its last segment, trying '/' and then '\\':
                    // "/sdcard/cache/song.mp3" becomes "song.mp3"; a path with neither separator
                    // is shown whole.
                    String displayName = "";
                    if (toPath != null) {
                        displayName = toPath;
                        int offset = displayName.lastIndexOf('/');
                        if (offset < 0) {
                            offset = displayName.lastIndexOf('\\');
                        }
                        if (offset >= 0) {
                            displayName = displayName.substring(offset + 1);
                        }
                    }
                    // Byte counts are cast to int because setProgress takes int; both default to 0
                    // when the extras are missing.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress(
                                    (int) totalBytes,
                                    (int) downloadedBytes,
                                    false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.torvalin.djmonkey.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.contains(fromUri))) {
                    // A cancel changes only the status; no local broadcast is sent for it.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean decrement = isCurrent || isPending(fromUri);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        releaseForeground();
                    }
                }
                return;
            }

            if ("com.torvalin.djmonkey.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrent || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    // The downloader's message is passed on when present; otherwise the generic
                    // ERROR without a message is sent.
                    String error = intent.getStringExtra("com.torvalin.djmonkey.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorMessage(fromUri, error);
                    }
                    else {
                        broadcastError();
                    }
                    boolean decrement = isCurrent || isPending(fromUri);
                    if (decrement) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        releaseForeground();
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives AudioCacheUpdater broadcasts about downloads recorded into a cache file other than
     * the active one, and releases the foreground count for URLs still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.torvalin.djmonkey.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.torvalin.djmonkey.extra.PATH");
                    if (intent.getBooleanExtra("com.torvalin.djmonkey.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.djmonkey.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; the pending entry and the foreground
                    // count are released only when this instance still tracks the URL.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        releaseForeground();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            if ("com.torvalin.djmonkey.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.KEY");
                // Cancel and error replies are ignored unless the URL is still pending here, so
                // each URL releases the count at most once.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    releaseForeground();
                }
                return;
            }

            if ("com.torvalin.djmonkey.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.djmonkey.extra.KEY");
                if ((fromUri != null) &&
                    (fromUri.length() > 0) &&
                    isPending(fromUri)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    releaseForeground();
                }
                return;
            }
        }
    }

    /**
     * Handles saver replies for pendingSaveFile only; replies for any other name are ignored. Each
     * of the three outcomes clears the pending name and then starts a queued load, so a load waits
     * for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvalin.djmonkey.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Stamped when the reply arrives; isSaveNeeded stays false until the next
                    // status change stamps lastAccessTime later than this.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.torvalin.djmonkey.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.torvalin.djmonkey.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader replies. In MERGE_AND_DELETE mode, a loaded file other than the current one
     * is folded into the active map and removed; otherwise a load becomes active only when its
     * name is currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.torvalin.djmonkey.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.torvalin.djmonkey.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;
                        // Merging a file into itself is skipped; LOADED is broadcast only when a
                        // merge actually took place.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                // Merge the current cache into the loaded one, keep it under the
                                // current file name and drop the loaded file
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                if ((loadedCache != cache) && (cache != null)) {
                                    loadedCache.merge(cache);
                                }
                                // The loaded map now holds both sets of items and is registered
                                // under currentFile, which replaces the earlier entry there.
                                cache = loadedCache;
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded file is deleted asynchronously
                                // without waiting for the result.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Flags the merged file as not found, and its name is dropped from
                                // the registry, so getCache no longer returns its map.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                delete = true;
                            }
                        }
                        if (delete) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    if (filename.equals(currentFile)) {
                        // save true merges the current map into the loaded one before it becomes
                        // active.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastAccessTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
                return;
            }

            if ("com.torvalin.djmonkey.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and clears loadingFile.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.torvalin.djmonkey.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
                // In merge mode a missing file is only flagged as not found, with no error
                // broadcast.
                if (intent.getBooleanExtra("com.torvalin.djmonkey.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }

            if ("com.torvalin.djmonkey.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.djmonkey.extra.FILENAME");
                // Errors in merge mode are dropped without a broadcast; the active map stays as it
                // is.
                if (intent.getBooleanExtra("com.torvalin.djmonkey.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
        }
    }
}
