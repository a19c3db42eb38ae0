/*
 * Binds a playlist's tracks to RecyclerView rows inflated from audio_list_item, each showing the
 * track title. setPlaylist swaps the data and redraws every row. Each RowHolder registers itself
 * for taps and context-menu creation on its row and forwards both to the listeners with the row's
 * current adapter position, so the listeners look the track up themselves.
 */
package com.talmefen.Hi2Music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title. A tap reports the row to the ItemClickListener; a long press
 * opens the row's context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  public interface ItemClickListener
  {
    void onItemClick(int position);
  }

  public interface ContextMenuListener
  {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;
  /**
   * May be null. getItemCount then reports 0, so onBindViewHolder is not reached without a
   * playlist.
   */
  Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist)
  {
    this.inflater = LayoutInflater.from(context);
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
  }

  public void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    // No finer change is known, so every row is rebound.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount()
  {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    return new RowHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    AudioItem item = playlist.getItem(position);
    // Holders are reused, so a missing item sets an empty title rather than leaving the previous
    // row's text.
    holder.titleView.setText((item != null) ? item.title : "");
  }

  final class RowHolder extends RecyclerView.ViewHolder
          implements View.OnClickListener, View.OnCreateContextMenuListener
  {
    final TextView titleView;

    RowHolder(View itemView)
    {
      super(itemView);
      titleView = (TextView)itemView.findViewById(R.id.item_title);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view)
    {
      // The position is read at tap time, not stored at bind time, so it follows inserts and
      // removals made after the row was bound.
      itemClickListener.onItemClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
      contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
    }
  }
}
