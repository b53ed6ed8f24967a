/*
 * Binds a Playlist to a RecyclerView with the platform's single-line row layout. Each row shows a
 * track title and is bold and activated when it is the playlist's current track. Clicks and
 * context-menu requests go to the listeners with the holder's adapter position at the moment of
 * the event, not the position it was bound at. setPlaylist swaps the data and redraws every row,
 * and a null playlist shows no rows.
 */
package com.calrovio.narutokonohafreeringtone;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each shows its track's title, and the current track is marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener itemClickListener;
    private final OnItemContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rows read the current index only when they are bound. After the current index moves,
        // even within the same playlist, the bold mark changes only once a notify call rebinds the
        // rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        final TrackHolder holder = new TrackHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This can be RecyclerView.NO_POSITION (-1) while a layout is pending, and the
                // listener receives it as is.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A long press opens the row's context menu; the activity receives the chosen item.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // A null item shows an empty title instead of failing.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // Both typefaces are set on every bind because holders are recycled; otherwise a reused
        // row could stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            // text1 is the TextView inside simple_list_item_1.
            title = view.findViewById(android.R.id.text1);
        }
    }
}
