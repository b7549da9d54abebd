/*
 * Checks two things about PlaylistAdapter over a playlist with one remote, one stream and one
 * asset track: which context-menu groups it offers for a row, and how it draws rows. The cache
 * state comes from an AudioCacheMap that is installed as the service's shared cache under the
 * adapter's CACHE_FILENAME. groups() records the group ids that addCacheActions adds to a
 * recording menu. bind() creates and binds a real row holder. After each test the shared cache is
 * set back to null, so it does not leak into other tests.
 */
package com.miritix.babirye;

import static com.miritix.babirye.PlaylistAdapter.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache actions a row's context menu offers follow the state the cache service keeps. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * These URIs are only used as cache keys and track data; none of these tests connect to them.
     */
    private static final String REMOTE = "http://127.0.0.1:1/audio/remote1.wav",
                                STREAM = "http://127.0.0.1:1/stream",
                                ASSET = "tone.wav";

    private final AudioCacheMap cache = new AudioCacheMap(10, null);
    // The screens hand in themselves, with the app's theme.
    private final Context screen = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final PlaylistAdapter adapter = new PlaylistAdapter(screen, null, null,
            new Playlist("Audio543911", "Audio543911/playlist_0", Arrays.asList(
                    new AudioItem(REMOTE, AudioItem.TrackType.REMOTE, "Remote", ""),
                    new AudioItem(STREAM, AudioItem.TrackType.STREAM, "Stream", ""),
                    new AudioItem(ASSET, AudioItem.TrackType.ASSET, "Asset", ""))),
            R.layout.audio_list_row_audio543911);

    @After
    public void dropCache() {
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILENAME, null);
    }

    /** The groups added to the menu of the row, with the row index as each item's id. */
    private List<Integer> groups(int position) {
        // The cache is installed on every call, so the adapter reads the state just set with
        // state().
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILENAME, cache);
        List<Integer> groups = new ArrayList<>();
        // A dynamic proxy implements ContextMenu and returns null from every method. Only the
        // four-argument add (group id, item id, order, title) is recorded: the item id must equal
        // the row position, and the group id is collected in call order.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4) {
                        assertEquals(position, args[1]);
                        groups.add((Integer) args[0]);
                    }
                    return null;
                });
        adapter.addCacheActions(menu, position);
        return groups;
    }

    /**
     * Pinned and state are set separately because the offered actions depend on both.
     */
    private void state(String uri, CacheItem.CacheState state, boolean pinned) {
        cache.setState(uri, state);
        cache.setPinned(uri, pinned);
    }

    @Test
    public void remoteFileActionsFollowItsCacheState() {
        // A URI that is not in the cache at all offers download-and-play and download.
        assertEquals(Arrays.asList(GROUP_DOWNLOAD_AND_PLAY, GROUP_DOWNLOAD), groups(0)); // not in the cache
        state(REMOTE, CacheItem.CacheState.QUEUED, false);
        assertEquals(Arrays.asList(GROUP_CANCEL_DOWNLOAD), groups(0));
        state(REMOTE, CacheItem.CacheState.DOWNLOADING, false);
        assertEquals(Arrays.asList(GROUP_CANCEL_DOWNLOAD), groups(0));
        state(REMOTE, CacheItem.CacheState.DOWNLOADED, true);
        // A downloaded, pinned file offers play and delete, and no download.
        assertEquals(Arrays.asList(GROUP_PLAY, GROUP_DELETE), groups(0));
        state(REMOTE, CacheItem.CacheState.PLAYING, true);
        assertEquals(Arrays.asList(GROUP_PAUSE, GROUP_STOP, GROUP_DELETE), groups(0));
        state(REMOTE, CacheItem.CacheState.PAUSED, true);
        // Paused offers the most actions: resume, stop, reset and delete.
        assertEquals(Arrays.asList(GROUP_RESUME, GROUP_STOP, GROUP_RESET, GROUP_DELETE), groups(0));
        state(REMOTE, CacheItem.CacheState.STOPPED, true);
        assertEquals(Arrays.asList(GROUP_RESUME, GROUP_RESET, GROUP_DELETE), groups(0));
        // Deleted: the service leaves it READY and no longer pinned, so it may be saved again.
        state(REMOTE, CacheItem.CacheState.READY, false);
        assertEquals(Arrays.asList(GROUP_DOWNLOAD_AND_PLAY, GROUP_DOWNLOAD), groups(0));
        // Playing while unpinned still offers the download actions, with pause and stop added
        // after them.
        state(REMOTE, CacheItem.CacheState.PLAYING, false);
        assertEquals(Arrays.asList(GROUP_DOWNLOAD_AND_PLAY, GROUP_DOWNLOAD, GROUP_PAUSE, GROUP_STOP), groups(0));
    }

    @Test
    public void rowsMarkTheCurrentTrackAndTheCacheState() {
        state(REMOTE, CacheItem.CacheState.DOWNLOADED, true);
        // The shared cache has to be installed before binding, because the row reads its state
        // label from it.
        AudioCacheService.putCache(PlaylistAdapter.CACHE_FILENAME, cache);
        FrameLayout parent = new FrameLayout(screen);
        View current = bind(parent, 0), other = bind(parent, 1);

        TextView title = current.findViewById(R.id.track_row_title);
        assertEquals("Remote", title.getText().toString());
        // Row 0 is expected to be drawn bold as the current track; row 1 has no typeface set at
        // all.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        TextView state = current.findViewById(R.id.track_row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // A downloaded, pinned track shows the "Saved for offline" label; a row that is not in the
        // cache hides the label.
        assertEquals("Saved for offline", state.getText().toString());

        TextView otherTitle = other.findViewById(R.id.track_row_title);
        assertNull(otherTitle.getTypeface());
        assertEquals(View.GONE, other.findViewById(R.id.track_row_state).getVisibility());
    }

    private View bind(FrameLayout parent, int position) {
        // View type 0 is used for every row.
        PlaylistAdapter.RowHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }
}
