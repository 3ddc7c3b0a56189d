package com.alrotix.discocakmad;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each shows its track's title, and the current track is marked. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            status = (TextView) view.findViewById(R.id.track_row_status);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener contextMenuListener;
    private Playlist playlist;
    /** The cache of the service the screen is bound to, whose status each row shows; null while unbound. */
    AudioCache cache;

    public AudioListAdapter(Context context, TrackSelectListener selectListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position when clicked, which follows moves; it may be
                // RecyclerView.NO_POSITION (-1) while the layout changes.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // A long press opens the row's context menu; its picks go to the activity.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The listener's entries come before the ones added below.
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
                // The track index goes in as the item id. The group picks the action in
                // onContextItemSelected.
                int index = holder.getAdapterPosition();
                // The cache and player entries, whose groups the activity's onContextItemSelected
                // handles; group 15 does what 14 does, so it has no entry of its own.
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Binding happens only when getItemCount is above 0, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        // A change of current track shows only after the rows are bound again.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
        // A track the cache tracks shows its state; any other shows nothing extra.
        if ((item != null) && (cache != null) && cache.isTracked(item.url)) {
            holder.status.setText(holder.status.getResources()
                .getStringArray(R.array.cache_states)[cache.getItem(item.url).state.ordinal()]);
            holder.status.setVisibility(View.VISIBLE);
        }
        else {
            // Hidden on every other bind, so a recycled row does not keep a previous track's
            // status.
            holder.status.setVisibility(View.GONE);
        }
    }
}
