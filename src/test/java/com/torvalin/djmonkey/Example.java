/*
 * Runs the whole flow against the real app classes, using the host to start each service with the
 * intent a client would send. printUntilOneOf waits until any of the listed actions is broadcast,
 * and the run moves on to the next step whether that step ended in success or error. The playlist
 * steps reuse PlaylistManagerTest's EXPAND intent and its file-name convention. Each step builds a
 * new service instance, so the playlist passes between steps through PlaylistManager's static
 * current playlist and the saved file.
 */
package com.torvalin.djmonkey;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, with Robolectric as the app's host: it downloads -Durl into the audio
 * cache, then makes a new playlist current, expands it with the app's arrays, saves it and loads
 * the saved file back, printing every broadcast. Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final String EXTRA = "com.torvalin.djmonkey.extra.";

    AndroidHost host;

    /**
     * Waits for any of the actions, then prints every recorded broadcast, including earlier ones
     * of other actions. It then clears the list, so the next call sees only newer broadcasts.
     */
    void printUntilOneOf(String... actions) throws Exception {
        host.idleUntil(() -> host.broadcasts.stream()
                .anyMatch(intent -> Arrays.asList(actions).contains(intent.getAction())));
        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        host.broadcasts.clear();
    }

    @Test
    public void run() throws Exception {
        host = new AndroidHost();
        String url = System.getProperty("url");
        // The download is the service's first command; no START comes before it, and the instance
        // is kept for the checks that follow.
        AudioCacheService service = host.start(AudioCacheService.class,
                new Intent("com.torvalin.djmonkey.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)).get();
        printUntilOneOf(AndroidHost.CACHE + "DOWNLOADED", AndroidHost.CACHE + "ERROR");
        File file = new File(service.getItemPath(url));
        System.out.println("cached " + service.isItemCached(url) + ": " + file + ", " + file.length() + " bytes");

        // EXPAND works on the current playlist, so an empty one with the id "example" is set
        // first.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("example", "Example").build());
        host.start(PlaylistManager.class,
                PlaylistManagerTest.expand("example.json"));
        printUntilOneOf(AndroidHost.MANAGER + "PLAYLIST_SAVED", AndroidHost.MANAGER + "ERROR");
        // A new manager instance loads the saved file back, which replaces the current playlist
        // that the loop below prints.
        host.start(PlaylistManager.class,
                PlaylistManager.createLoadIntent(host.app, "example.json"));
        printUntilOneOf(AndroidHost.MANAGER + "PLAYLIST_LOADED", AndroidHost.MANAGER + "PLAYLIST_NOT_LOADED",
                AndroidHost.MANAGER + "ERROR");
        for (Playlist.Track track : PlaylistManager.getCurrentPlaylist().tracks) {
            System.out.println("track " + track.file + ": " + track.title);
        }
    }
}
