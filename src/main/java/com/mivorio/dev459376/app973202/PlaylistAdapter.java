/*
 * Binds a Playlist's items into RecyclerView rows, each showing the item's title and the label of
 * the status the AudioCacheController reports for its uri. setPlaylist and setCache can swap
 * either source at any time, and each call rebinds every row. With no playlist the list is empty,
 * and with no cache the status is blank. Taps and long presses read the row's adapter position
 * when they happen and pass it to the two listeners, and callers turn that index back into an item
 * with getItem.
 */
package com.mivorio.dev459376.app973202;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each episode's title and its state in the audio cache. A tap and a long
 * press go to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks the two text views up once for each inflated row, so rebinding only has to set text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
            status = view.findViewById(R.id.item_status);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCacheController cache;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
                           Playlist playlist, AudioCacheController cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheController cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist; otherwise the index goes straight to the playlist unchecked.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // An empty label when no cache is set, so rows can be shown before a cache controller
        // exists.
        holder.status.setText(cache != null ? cache.getStatus(item.uri).getLabel(context) : "");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bound position, so a
                // row moved since binding reports its current index. During a removal it can be
                // RecyclerView.NO_POSITION, and the listener must not be null when a tap comes.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
