/*
 * Runs the app's services the way a device would, on the test thread, so that screen tests can
 * drive them. Each service is created once per class name, and reused until it is destroyed. A
 * round works like this: next idles the main looper and takes one started intent from the shadow
 * application, recording it in started. run(Intent) then hands that intent to its service if the
 * class is one this host runs, and run() repeats rounds until nothing more has been started.
 * readyForScreens must be called before a screen binds, because it registers the binders that
 * bindService will return.
 */
package com.miritix.babirye;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/**
 * The system's part for the tests: binds the screens to the real services, and runs the services
 * that the app starts (the cache service, the workers it starts, and those named) as a device would.
 * Every started intent is kept in {@link #started}, whether its service is run or not.
 */
final class Host {
    private static final long WAIT_MILLIS = 15000;
    /**
     * These are always added to runs, whatever the constructor is given, so new Host() with no
     * arguments still runs the cache service and its workers.
     */
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent next has taken, in order, whether its service was run or not. lastStarted and
     * startedWith search it, and await prints it when it times out.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Class names, compared with the component class name of each started intent.
     */
    private final Set<String> runs = new HashSet<>();
    /**
     * Keyed by class name, so service(X) and a started intent naming X reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented before each startCommand, so the first start gets id 1 and every later start
     * gets a new id.
     */
    private int startId;

    /** A host that runs the cache services and these services when the app starts them. */
    @SafeVarargs
    Host(Class<? extends Service>... alsoRuns) {
        for (Class<? extends Service> type : CACHE_SERVICES)
            runs.add(type.getName());
        for (Class<? extends Service> type : alsoRuns)
            runs.add(type.getName());
    }

    /**
     * Registers, as the screens do, for the local broadcasts prefix + each name, and keeps each one
     * received in into. Returns the receiver, for a test that unregisters it.
     */
    static BroadcastReceiver recordBroadcasts(Context context, final List<Intent> into, String prefix,
                                              String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(prefix + name);
        // An intent only matches a filter that contains all of its categories, so adding the
        // default category lets broadcasts carrying it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Intents are appended in the order received, with no deduplication; callers read
                // or clear the list themselves.
                into.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /** The running service of that type, created on first use. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name) {
        // computeIfAbsent builds and creates the service only on the first request for a name.
        // Later calls get the same controller until destroy or destroyAll removes it.
        return services.computeIfAbsent(name, key -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(key)).create();
            } catch (ClassNotFoundException e) {
                // A missing class becomes an AssertionError, so the test fails without every
                // caller having to declare a checked exception.
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Readies the device for a screen: its playlists point at the content server, each track plays
     * for trackMillis, and its binds reach the player and the cache service.
     */
    void readyForScreens(ContentServer server, int trackMillis) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("content_server", "http://127.0.0.1:" + server.port()).commit();
        // Every data source reports a duration of trackMillis and no preparation delay, so a track
        // ends after trackMillis of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
        offer(AudioService.class, "com.miritix.babirye.audio.action.START");
        offer(AudioCacheService.class, "com.miritix.babirye.AudioCache.action.START");
    }

    /** Lets bindService with that action reach the service, as the system would. */
    private void offer(Class<? extends Service> type, String action) {
        // The intent carries both the action and the explicit component, and binds are matched
        // against that same pair.
        Intent intent = new Intent(action, null, app, type);
        // The binder comes from the service instance kept in services, creating it if needed, so
        // the screen and the test talk to one object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /** Destroys the service; the next use creates a new one. */
    void destroy(Class<? extends Service> type) {
        // The controller is removed before it is destroyed, so the next service() or run() builds
        // a fresh instance.
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null)
            controller.destroy();
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }

    /** Idles the main looper and returns the next intent that the app started (kept), or null. */
    Intent next() {
        // Idling first lets work posted to the main looper run, including any code that starts a
        // service, before the queue is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService consumes the intent, so each start is seen exactly once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null)
            started.add(intent);
        return intent;
    }

    /** Hands a started intent to the service it names, if it is one that this host runs. */
    void run(Intent intent) {
        // An intent without a component maps to "", which is never in runs; it stays in started
        // but is not run.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (!runs.contains(name))
            return;
        ServiceController<? extends Service> controller = controller(name);
        // onHandleIntent is called directly and synchronously on the test thread, instead of on
        // the IntentService worker thread. Other services go through startCommand with flags 0.
        if (controller.get() instanceof IntentService)
            ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                    ClassParameter.from(Intent.class, intent));
        else
            controller.withIntent(intent).startCommand(0, ++startId);
        // Idling delivers whatever the service posted or broadcast before the next round looks for
        // started intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services started so far, and those they start, with the main looper. */
    void run() {
        Intent intent;
        // Services started while another service is running are taken up by this same loop. The
        // loop stops at the first null from next.
        while ((intent = next()) != null)
            run(intent);
    }

    /** Runs the started services and the main looper until done holds, 15 s at most. */
    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            // A round is run before the condition is checked, so a condition that already holds
            // still gets one round.
            run();
            if (done.getAsBoolean())
                return;
            // The test fails once the deadline has passed, and the message lists every intent
            // started so far.
            assertTrue("timed out after " + started, System.currentTimeMillis() < end);
            // The short sleep lets background threads, such as network work, make progress between
            // rounds.
            Thread.sleep(10);
        }
    }

    /** The screen's row of that track, scrolled into view. */
    View row(Activity screen, int track) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(track);
        // Running the looper lets the scroll lay out and bind the row before its holder is looked
        // up.
        run();
        return list.findViewHolderForAdapterPosition(track).itemView;
    }

    /** The group's entry of the context menu that a long press on the row opens, or null. */
    MenuItem entry(Activity screen, int group, int track) {
        // The row fills the menu through its own context-menu listener. The loop returns the first
        // item whose group matches.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, track).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /** The last intent started for that service, or null. */
    Intent lastStarted(Class<? extends Service> type) {
        Intent last = null;
        // Each later match overwrites the earlier one, so the result is the most recent start for
        // that class.
        for (Intent intent : started)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                last = intent;
        return last;
    }

    /** How many started intents had that action. */
    int startedWith(String action) {
        int count = 0;
        // Every recorded intent is counted, including those whose service this host does not run.
        for (Intent intent : started)
            if (action.equals(intent.getAction()))
                count++;
        return count;
    }
}
