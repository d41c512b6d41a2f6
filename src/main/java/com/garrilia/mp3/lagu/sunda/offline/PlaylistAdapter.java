/*
 * Binds a Playlist to RecyclerView rows, inflating the given row layout for each holder and
 * filling its title and description views on bind. A null playlist counts as empty. setPlaylist
 * swaps the data and rebinds every row. Each holder passes its adapter position to the click
 * listener on a tap and to the context menu listener when a long press builds a menu.
 */
package com.garrilia.mp3.lagu.sunda.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of an audio screen's playlist: each shows a track's title and description, the current
 * track's row is marked, a tap goes to the ItemClickListener and a long press builds the track's
 * context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Must contain TextViews with ids track_name and track_description, since the holder casts and
	 * uses them without null checks.
	 */
	private final int rowLayout;
	/**
	 * May be null; getItem and getItemCount then behave as for an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the items and the current index may both differ in the new
		// playlist.
		notifyDataSetChanged();
	}

	/** The track at position, or null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row to parent itself.
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// A null or empty title falls back to the uri, so a track titled "" shows its address.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE rather than INVISIBLE, so an empty description takes no space in the row.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// Only the current track's row is activated; rebinding clears the flag on recycled rows
		// that held it before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.track_name);
			description = (TextView) itemView.findViewById(R.id.track_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be NO_POSITION (-1) while the row is being removed or the
			// data was just changed, and the listener receives it as it is.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
