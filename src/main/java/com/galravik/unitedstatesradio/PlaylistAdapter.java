/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout resource given at
 * construction, filled with its item's title and description, and activated when its position is
 * the playlist's current index. The click and context-menu handlers are set once per holder and
 * read the holder's adapter position only when the event fires. setPlaylist swaps the data and
 * redraws every row, and a null playlist counts as empty.
 */
package com.galravik.unitedstatesradio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the station's row layout, marking the current one.
 * A tap plays the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told the index of a tapped row. */
    public interface ItemClickListener {
        void a(int index);
    }

    /** Fills the context menu of the row at an index. */
    public interface ContextMenuListener {
        void a(ContextMenu contextMenu, int itemIndex);
    }

    /**
     * Looks up the row's two text views once, so each bind reuses them instead of searching the
     * row again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // The row layout needs views with ids title and description; without them these fields
            // are null and binding throws a NullPointerException.
            title = (TextView)row.findViewById(R.id.title);
            description = (TextView)row.findViewById(R.id.description);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Not final, because setPlaylist replaces it; it may be null, which getItemCount and getItem
     * treat as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist can differ in size and current index, so every row is rebound, not just
        // the changed ones.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the row's layout params, and attachToRoot is false because
        // RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because a holder is reused for other rows;
                // while an update is pending it can be RecyclerView.NO_POSITION (-1), which is
                // passed on unchanged.
                itemClickListener.a(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.a(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind, so a reused holder loses a mark left from its previous row.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
