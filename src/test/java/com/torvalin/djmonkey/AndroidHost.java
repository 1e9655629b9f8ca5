/*
 * Stands in for Android under Robolectric so tests can drive the app's services end to end. The
 * constructor clears the support library's broadcast singleton and registers one receiver, which
 * records every listed action into broadcasts. start builds a new service instance and runs its
 * create and start command. idleUntil repeatedly runs the main looper, which delivers the local
 * broadcasts, and starts any service the app has asked for. await builds on idleUntil and removes
 * the matching broadcast it takes, so the list holds only broadcasts no test has claimed.
 */
package com.torvalin.djmonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the Android system's part under Robolectric: it starts each service that the app starts,
 * as Android would, delivers the local broadcasts and records the app's own.
 */
final class AndroidHost {
    /**
     * Prefix of the audio cache's broadcast actions; the tests append the action's name to it.
     */
    static final String CACHE = "com.torvalin.djmonkey.AudioCache.broadcast.";
    static final String MANAGER = PlaylistManager.BROADCAST_ACTION_PREFIX;
    /**
     * The receiver records only these actions, so a broadcast missing from this list never reaches
     * broadcasts and an await for it times out.
     */
    static final String[] ACTIONS = {
            CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
            CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "CANCELLED", CACHE + "ERROR",
            "com.torvalin.djmonkey.AudioCacheSaver.broadcast.SAVED",
            MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED",
            MANAGER + "PLAYLIST_SAVED", MANAGER + "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    /** The app's broadcasts that no await has taken yet, in the order they came. */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Raised before each start, so the first service started gets id 1, the next 2, and so on.
     */
    private int startId;

    AndroidHost() throws ReflectiveOperationException {
        // Each test has a new application: the support library's singleton must not keep the
        // receivers of an earlier one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so reflection must make it writable; setting it to null makes the
        // getInstance call below build a new manager bound to this test's application.
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // An intent with no category always matches the filter; one that carries the default
        // category matches only because the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    <T extends Service> ServiceController<T> start(Class<T> serviceClass, Intent intent) {
        // Each call builds a new instance of the service, even when one of that class was started
        // before, and runs onCreate before onStartCommand with flags 0.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId);
    }

    /**
     * Runs the services that the app has started and delivers broadcasts until done is true.
     */
    void idleUntil(BooleanSupplier done) throws Exception {
        // All waiting shares one 10 second limit, counted from the call.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main thread, which is where the local broadcasts reach
            // the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the next intent the app passed to startService; a started service is run
            // before done is checked, so no pending start is left behind when the wait ends.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // The intent's component names the class, so a service the app starts goes through
                // create and start just as it would on a device.
                start(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > deadline) {
                // Lists the broadcasts still untaken, which shows which action did arrive instead
                // of the one awaited.
                throw new AssertionError("timed out; broadcasts not taken: " + broadcasts);
            } else {
                // A short pause lets background work finish before the loop checks again, rather
                // than spinning.
                Thread.sleep(5);
            }
        }
    }

    /**
     * Takes the first broadcast of the action, running the services until it comes.
     */
    Intent await(String action) throws Exception {
        // A lambda can't assign a local variable, so the match is handed out through a one-element
        // array.
        final Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Iterator<Intent> iterator = broadcasts.iterator(); iterator.hasNext(); ) {
                Intent intent = iterator.next();
                if (action.equals(intent.getAction())) {
                    // Removing the broadcast means a second await for the same action waits for a
                    // later one; two downloads need two awaits of DOWNLOADED.
                    iterator.remove();
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
