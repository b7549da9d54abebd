/*
 * Binds each playlist position to a row by reading the track from the current Playlist and its
 * entry from AudioCacheService's cache on every bind, so nothing is cached in the adapter itself.
 * The row label and the context menu both go through rowState and isSaved, which keeps what a row
 * shows and what it offers in step. The Playlist's current index and playerState are read only at
 * bind time, so the rows refresh only after setPlaylist or a notify call. RowHolder forwards taps
 * and menu requests with the adapter position at the moment of the event.
 */
package com.miritix.babirye;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (layout ids track_row_title, track_row_description and
 * track_row_state): its title and description, the current track in bold, and the state of the
 * track: the player's for the current track while it plays or is paused, else the offline cache's.
 * A tap is handed to the ItemClickListener. A long press opens the row's
 * context menu: the ContextMenuListener fills it, then the adapter adds the cache actions that
 * the row's state allows, in groups 11 to 19 with the track index as item id, which the screens
 * handle in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that every screen makes the cache service's current one. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Each menu item carries the action in its group id and the track index in its item id, so a
     * handler reads getGroupId() for what to do and getItemId() for which row; all items use order
     * 0, so they appear in the order they are added.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11,
                     GROUP_DOWNLOAD = 12,
                     GROUP_CANCEL_DOWNLOAD = 13,
                     GROUP_PLAY = 14,
                     GROUP_RESUME = 15,
                     GROUP_PAUSE = 16,
                     GROUP_STOP = 17,
                     GROUP_RESET = 18,
                     GROUP_DELETE = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; when it is null the list is empty, since
     * getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /** The cache's entry for the track, from the current cache file; empty when it has none. */
    CacheItem getCacheItem(int position) {
        // The cache is looked up anew on each call, so a download that has finished shows at the
        // next bind; with no cache or no uri the result is CacheItem.empty() rather than null, so
        // callers can read its state without a null check.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        String uri = playlist.getUri(position);
        return cache != null && uri != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * The state that the row shows: the player's for the current row while it plays or is paused
     * (STREAMING for a live stream), else the cache's.
     */
    private CacheItem.CacheState rowState(int position, AudioItem item, CacheItem cacheItem) {
        // Only the current row with a track consults the player, and only while it plays or is
        // paused; for example, a playing live stream shows STREAMING, and the same row once paused
        // shows PAUSED. Every other case falls through to the cache state.
        if (position == playlist.currentIndex() && item != null) {
            if (playlist.playerState == AudioService.PlayerState.Playing)
                return item.type.isLiveStream() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
            if (playlist.playerState == AudioService.PlayerState.Paused)
                return CacheItem.CacheState.PAUSED;
        }
        return cacheItem.state;
    }

    /** A downloaded file is pinned until it is deleted; READY alone only means no download runs. */
    private static boolean isSaved(CacheItem cacheItem) {
        return cacheItem.pinned || cacheItem.state == CacheItem.CacheState.DOWNLOADED;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem cacheItem = getCacheItem(position);
        boolean current = position == playlist.currentIndex();
        // A row layout may leave out any of the three views, because findViewById then gives null;
        // each use is guarded.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : null);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // A null or empty description hides its line entirely instead of leaving a blank gap.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.state != null) {
            int text = stateText(rowState(position, item, cacheItem), cacheItem);
            // A 0 from stateText means there is no label; 0 is not a valid string resource, so the
            // text is set only when it is non-zero and the view is hidden otherwise.
            if (text != 0)
                holder.state.setText(text);
            holder.state.setVisibility(text != 0 ? View.VISIBLE : View.GONE);
        }
        // Marks the current row as selected so a selector background in the layout can highlight
        // it.
        holder.itemView.setSelected(current);
    }

    private static int stateText(CacheItem.CacheState state, CacheItem cacheItem) {
        switch (state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case PLAYING:
                return R.string.cache_state_playing;
            case STREAMING:
                return R.string.cache_state_streaming;
            case PAUSED:
                return R.string.cache_state_paused;
            case ERROR:
                return R.string.cache_state_error;
            default:
                // The remaining states, such as STOPPED or DOWNLOADED, are labelled only for saved
                // tracks; a pinned STOPPED track reads as downloaded, while an unpinned READY one
                // shows no label.
                return isSaved(cacheItem) ? R.string.cache_state_downloaded : 0;
        }
    }

    /** Adds the cache actions that the track's state allows to its context menu. */
    void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // With no playlist there is no track, and no cache actions are added.
        if (item == null)
            return;
        CacheItem cacheItem = getCacheItem(position);
        // The download choices below use the cache's own state, while the playback choices at the
        // switch use rowState, which can hold the player's state instead.
        CacheItem.CacheState state = cacheItem.state;
        boolean saved = isSaved(cacheItem),
                downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        // For example, an unpinned cacheable file in READY gets both download items; once it is
        // QUEUED it gets only Cancel download.
        if (item.isCacheable() && !item.type.isLiveStream() && !saved && !downloading) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.cache_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.cache_menu_download);
        }
        if (downloading)
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.cache_menu_cancel_download);
        // STOPPED can only come from the cache here, because rowState maps the player only to
        // PLAYING, STREAMING or PAUSED; a paused current row gets Resume, Stop and Reset, and any
        // other saved row gets Play.
        switch (rowState(position, item, cacheItem)) {
            case PLAYING:
            case STREAMING:
                menu.add(GROUP_PAUSE, position, 0, R.string.cache_menu_pause);
                menu.add(GROUP_STOP, position, 0, R.string.cache_menu_stop);
                break;
            case PAUSED:
                menu.add(GROUP_RESUME, position, 0, R.string.cache_menu_resume);
                menu.add(GROUP_STOP, position, 0, R.string.cache_menu_stop);
                menu.add(GROUP_RESET, position, 0, R.string.cache_menu_reset);
                break;
            case STOPPED:
                menu.add(GROUP_RESUME, position, 0, R.string.cache_menu_resume);
                menu.add(GROUP_RESET, position, 0, R.string.cache_menu_reset);
                break;
            default:
                if (saved)
                    menu.add(GROUP_PLAY, position, 0, R.string.cache_menu_play);
                break;
        }
        // A pinned track that is still downloading is offered Cancel download but not Delete.
        if (saved && !downloading)
            menu.add(GROUP_DELETE, position, 0, R.string.cache_menu_delete);
    }

    /**
     * A non-static inner class, so each holder can reach the adapter's listeners and
     * addCacheActions.
     */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description, state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            state = (TextView) row.findViewById(R.id.track_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is passed on unchecked, so ItemClickListener may receive
            // RecyclerView.NO_POSITION while the layout is changing.
            int position = getAdapterPosition();
            if (itemClickListener != null)
                itemClickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A row that is being removed has no adapter position, so it gets no menu at all.
            if (position == RecyclerView.NO_POSITION)
                return;
            if (contextMenuListener != null)
                contextMenuListener.onCreateContextMenu(menu, position);
            // The screen's own items are added first and the cache actions after them.
            addCacheActions(menu, position);
        }
    }
}
