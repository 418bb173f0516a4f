/*
 * Binds a Playlist to a RecyclerView with one row per track, showing its title and putting the
 * current track's title in bold. Click and context-menu listeners are attached once per row view
 * in onCreateViewHolder. They read the row's adapter position only when the event fires, so they
 * report the right track after rows are rebound or moved. The playlist may be null or swapped with
 * setPlaylist, and a null playlist shows an empty list.
 */
package com.Selbetix.Music.Lamastudio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold. A tap on a row selects
 * its track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Package-visible and may be null; getItemCount treats null as zero rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
			final ContextMenuListener contextMenuListener, final Playlist playlist) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/**
	 * Shows another playlist and redraws the list.
	 */
	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, as the new playlist may differ in any row.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
		final ViewHolder holder = new ViewHolder(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// NO_POSITION comes back when the row no longer maps to an item, such as after a
				// data change before the next layout; such a tap is dropped.
				final int position = holder.getAdapterPosition();
				if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
					itemClickListener.onTrackSelected(position);
				}
			}
		});
		// The menu is built by the listener; the activity's onContextItemSelected gets its items.
		view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View v,
					final ContextMenu.ContextMenuInfo menuInfo) {
				final int position = holder.getAdapterPosition();
				// Same check as for taps; with no listener or no position the menu gets no items.
				if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
					contextMenuListener.onCreateTrackMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// Only called while getItemCount is above zero, so playlist is not null here; a null item
		// shows no title.
		final AudioItem item = playlist.getItem(position);
		holder.title.setText((item != null) ? item.title : null);
		// Both styles are set on every bind, so a recycled row that showed the current track does
		// not stay bold.
		holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {

		final TextView title;

		ViewHolder(final View itemView) {
			super(itemView);
			// Looked up once per row view and reused for every track bound to it.
			title = (TextView) itemView.findViewById(R.id.audio_item_title);
		}
	}
}
