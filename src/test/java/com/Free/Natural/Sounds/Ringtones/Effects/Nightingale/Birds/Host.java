/*
 * Stands in for Android: intents passed to start() are queued by Robolectric, and step() takes
 * them one at a time and runs the service each one names. An IntentService gets a fresh instance
 * per intent: it is created, its onHandleIntent runs on the calling thread, and it is destroyed. A
 * plain service is created once, kept in the services map, and handed each intent through
 * onStartCommand. The main looper is idled around each step, so local broadcasts reach the
 * receiver, which appends them to broadcasts for last() to search. close() must run at the end of
 * each test to destroy the kept services and unregister the receiver.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the tests and the example: runs each service that is started, as
 * Android would (an IntentService's work on its intent, a plain service kept alive across its
 * intents), and records the app's broadcasts.
 */
final class Host {
    /**
     * Ends with a dot, so PACKAGE plus a short name forms a full action or extra name.
     */
    static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds.";
    static final String EXTRA = PACKAGE + "extra.";
    /**
     * Suffixes only; the constructor prefixes each with PACKAGE to form the actions the receiver
     * listens for.
     */
    private static final String[] BROADCASTS = {
            "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.CANCELLED",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_LOADED",
            "Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            "Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            "Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.PLAYLIST_SAVED",
            "Audioplayer_1600128400_29b6f2c0e2.PlaylistManager.broadcast.ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per plain service class, so a service's fields survive from one intent to the
     * next until close().
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    Host() {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(PACKAGE + action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts marked with
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only local broadcasts are recorded, and they are delivered when the main looper is
        // idled.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * The running instance of a plain service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate once, and the controller is stored so later intents reach the
            // same instance.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Starts the intent as a caller would, then runs it and every service started on the way.
     */
    void start(Intent intent) {
        // Robolectric only records the started intent, so run() is what actually handles it.
        app.startService(intent);
        run();
    }

    void run() {
        // Work may start further services, so stepping continues until the started-service queue
        // is empty.
        while (step()) {
        }
    }

    /**
     * Runs the next started service, if there is one.
     */
    boolean step() {
        // Delivers broadcasts and posted work left pending from earlier, before the next intent is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            // The target class comes from the intent's component, so every intent handled here
            // must name an explicit class.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(cls)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                // onHandleIntent is protected, so it is reached by reflection and runs to
                // completion on the test thread.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(controller.get(), intent);
                // Destroying right after the one intent mirrors an IntentService stopping once its
                // queue is empty.
                controller.destroy();
            } else {
                // Flags 0 and start id 1 are passed for every intent.
                service(cls).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflection failure turns into an AssertionError, so the test fails instead of
            // skipping the intent.
            throw new AssertionError(e);
        }
        // Delivers the broadcasts sent during this step, so callers see them as soon as step()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * The last broadcast whose action ends with the name, or null.
     */
    Intent last(String name) {
        // Searches from newest to oldest, so a repeated action gives its latest instance.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Stops the plain services, so that none of them hears a later test's broadcasts.
     */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
