package com.miritix.babirye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

/** Audio607887 as a person uses it: its services bound and started as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class Audio607887Test {
    private static final String PM = "com.miritix.babirye.Audio607887.PlaylistManager.action.";

    private ContentServer server;
    private Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> started = new ArrayList<>();
    private int startId;
    private ActivityController<Audio607887> controller;
    private Audio607887 screen;

    @Before
    public void setUp() throws Exception {
        server = ContentServer.start(0);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("content_server", "http://127.0.0.1:" + server.port()).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        bindable(AudioService.class, "com.miritix.babirye.audio.action.START");
        bindable(AudioCacheService.class, "com.miritix.babirye.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        server.stop();
    }

    /** Creates the service and lets the screen's bind with that action reach it. */
    private void bindable(Class<? extends Service> type, String action) {
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.get().onBind(new Intent(action)));
    }

    private AudioService player() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Runs the services started so far, idles the main looper and waits for done (15 s at most). */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                started.add(intent);
                String name = intent.getComponent().getClassName();
                services.computeIfAbsent(name, this::build).withIntent(intent).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> build(String name) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private int startedWith(String action) {
        int n = 0;
        for (Intent intent : started)
            if (action.equals(intent.getAction()))
                n++;
        return n;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem row(int i) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(i);
    }

    /** Opens the screen and waits for its playlist: the feed's three files, the tone and the stream. */
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(Audio607887.class).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }

    private boolean context(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensThroughItsManagerWithTheFeedExpandedAndTheControls() throws Exception {
        open();

        assertEquals(1, startedWith(PM + "LOAD"));
        assertEquals(1, startedWith(PM + "EXPAND"));
        assertTrue(row(0).uri.endsWith("/audio/remote1.wav"));
        assertEquals(AudioItem.TrackType.REMOTE, row(2).type);
        assertEquals("Tone", row(3).title);
        assertEquals(AudioItem.TrackType.ASSET, row(3).type);
        assertTrue(row(4).type.isLiveStream());
        assertEquals(screen.getString(R.string.Audio607887_activity_title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertNotNull(player().getPlaylist());
    }
}
