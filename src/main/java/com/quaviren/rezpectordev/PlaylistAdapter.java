package com.quaviren.rezpectordev;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist: a tap plays a track, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told when the user taps a track.
     */
    public interface AdapterClickListener {
        void onTrackClicked(int position);
    }

    /**
     * Fills the context menu of a track; the adapter then adds the download and playback items.
     */
    public interface AdapterContextListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AdapterClickListener clickListener;
    private final AdapterContextListener contextListener;
    private final int rowLayoutId;
    private Playlist playlist;

    /**
     * @param context Context to inflate the rows with.
     * @param clickListener Told when a track is tapped.
     * @param contextListener Fills a track's context menu.
     * @param playlist Playlist to list, or null.
     * @param rowLayoutId Layout of a row, with TextViews title and description.
     */
    PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener contextListener,
                    Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Lists another playlist.
     *
     * @param playlist Playlist to list.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gets the track at a position.
     *
     * @param position Position in the list.
     * @return The track, or null if there is none there.
     */
    AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);
    }

    /**
     * Row of one track.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.title);
            descriptionView = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClicked(getAdapterPosition());
        }

        /**
         * Builds the context menu; each item's id is the track's position, its group the action the screens take.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextListener.populateContextMenu(menu, position);

            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }

            if (item.isRemote() && !item.type.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }

            if (playlist.isCurrentIndex(position)) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
        }
    }
}
