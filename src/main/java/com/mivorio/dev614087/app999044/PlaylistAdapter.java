/*
 * Turns a Playlist into RecyclerView rows and keeps them current. Each bind reads the playlist's
 * current index and player state, then looks the track up in AudioCacheService's cache for
 * CACHE_FILE. While the adapter is attached, a local broadcast receiver redraws every row on each
 * cache change or deletion. A long press asks the screen's listener first, then addTrackActions
 * appends the play and cache items. Each item's id is the row position, so a screen's menu handler
 * knows which track is meant.
 */
package com.mivorio.dev614087.app999044;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, made from the screen's row layout (row_title,
 * row_play_state, row_cache_state). A row shows the track's title, whether it is the playlist's
 * current track playing or paused, and whether a copy of it is in the download cache or on its
 * way; the rows are drawn again when AudioCacheService reports a change. A tap goes to the
 * OnItemClickListener. A long press opens the row's context menu: the OnItemContextMenuListener
 * fills it, and the adapter adds the play and cache actions that apply to the track (groups 11-19,
 * which the screens handle).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The cache file that the audio screens select as their current download cache.
     */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Receives the row's adapter position, which is also the index into the playlist.
     */
    public interface OnItemClickListener {
        void onPlaylistItemClick(int trackIndex);
    }

    public interface OnItemContextMenuListener {
        /**
         * Adds the screen's own items for the track to the menu.
         */
        void populateContextMenu(ContextMenu contextMenu, int trackIndex);
    }

    /**
     * Used to inflate rows and to reach LocalBroadcastManager when registering and unregistering.
     */
    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row; it must contain row_title, row_play_state and
     * row_cache_state, or RowHolder's casts and later calls fail.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows; replaced through setPlaylist.
     */
    private Playlist playlist;

    /**
     * Any cache broadcast redraws every row, because the intent is not read to find which track
     * changed.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Redraws everything, since the new playlist may differ in size, order and current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null.
     */
    public AudioItem getItem(int position) {
        // Gives null when no playlist is set; a bad position is passed on to Playlist.getItem
        // unchecked.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist, so onBindViewHolder is never asked for a row and may
        // assume the playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params are applied.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        AudioService.State state = getPlayerState(position);
        // INVISIBLE keeps the icon's space, so titles line up whether or not a row is the current
        // track.
        if (state == AudioService.State.Stopped) {
            holder.playState.setVisibility(View.INVISIBLE);
        } else {
            // Any state other than Stopped and Paused, Playing for instance, shows the play icon.
            holder.playState.setImageResource(state == AudioService.State.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
            holder.playState.setVisibility(View.VISIBLE);
        }
        // A downloaded copy wins over an ongoing download; otherwise the icon is GONE and frees
        // its space for the title.
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem.cachedLocally) {
            holder.cacheState.setImageResource(R.drawable.ic_cache_downloaded);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else if (isDownloading(cacheItem)) {
            holder.cacheState.setImageResource(R.drawable.ic_cache_downloading);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Same actions that the cache service broadcasts; each one makes the receiver redraw every
        // row.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        // Lets broadcasts that carry category DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the registration in onAttachedToRecyclerView, so the receiver is never left
        // registered after the list lets go of the adapter.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    /**
     * The player's state for the track at position: the playlist's for its current track, else
     * Stopped.
     */
    private AudioService.State getPlayerState(int position) {
        // For example, if the playlist's current index is 3 and its state is Paused, row 3 gets
        // Paused and every other row gets Stopped.
        return playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
    }

    /**
     * The track's entry in the download cache, or an empty one before the cache is loaded.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // Read at each call rather than kept, so a cache loaded later is picked up on the next
        // redraw.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Queued counts as downloading, so a waiting track already shows the downloading icon and
     * offers cancel.
     */
    private static boolean isDownloading(CacheItem cacheItem) {
        return cacheItem.status == CacheItem.DownloadStatus.QUEUED
                || cacheItem.status == CacheItem.DownloadStatus.DOWNLOADING;
    }

    /**
     * Adds the actions that apply to the track at position: 14 play, 15 resume, 16 pause, 17 stop
     * and 18 play from the start for the current track; for a track that can be downloaded, 11
     * download and play and 12 download, 13 cancel while it downloads, 19 delete a cached copy.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        // Null only without a playlist; then the menu keeps just the screen's items.
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        AudioService.State state = getPlayerState(position);
        if (state == AudioService.State.Stopped) {
            menu.add(14, position, 0, R.string.music_controls_play);
        } else if (state == AudioService.State.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.music_controls_pause);
        }
        // Stop and rewind are offered only for the current track; rewind is also left out for live
        // streams, which have no start to go back to.
        if (state != AudioService.State.Stopped) {
            menu.add(17, position, 0, R.string.menu_stop);
            if (!item.type.isLiveStream()) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
        // Only one cache branch applies. A queued or downloading track gets 13, a cached one gets
        // 19, and any other track gets 11 and 12.
        if (item.isCacheable() && !item.type.isLiveStream()) {
            CacheItem cacheItem = getCacheItem(item);
            if (isDownloading(cacheItem)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.cachedLocally) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * A row; it asks for a divider above it (SelectiveDividerItemDecoration).
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerAware {
        /**
         * Views are looked up once per holder and then reused by every bind of this row.
         */
        final TextView title;
        final ImageView playState;
        final ImageView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            playState = (ImageView) row.findViewById(R.id.row_play_state);
            cacheState = (ImageView) row.findViewById(R.id.row_cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Position is read at click time, not bind time, so it follows rows that have moved
            // since binding.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds its items first, so the track actions come after them in the menu.
            int position = getAdapterPosition();
            contextMenuListener.populateContextMenu(menu, position);
            addTrackActions(menu, position);
        }

        @Override
        public boolean isDividerEnabled() {
            // Every playlist row has a divider above it.
            return true;
        }
    }
}
