package com.mivorio.dev413647.app993486;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an Audio screen: one per track of its playlist, drawn with the screen's row layout,
 * showing the track's title and, on the current track, the player's state. A tap goes to the
 * ItemListener, a long press builds the row's context menu through the ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemListener {
		void onTrackClick(int position);
	}

	/** Adds the row's items: the group is the action, the item id the position. */
	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}

	private final LayoutInflater inflater;
	private final ItemListener itemListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * The playlist may be null, which means no rows at all.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemListener itemListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemListener = itemListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the count, the current track and the positions held by the
		// listeners may all have changed.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, final int position) {
		AudioItem item = getItem(position);
		// Only the current track's row shows the player state and is activated. Other rows get
		// empty text, so a recycled row loses it.
		boolean current = playlist.getCurrentIndex() == position;
		holder.title.setText(item != null ? item.title : "");
		holder.state.setText(current ? playlist.playerState.name() : "");
		holder.itemView.setActivated(current);
		// The listeners are set on every bind because rows are recycled. Each one holds the
		// position it was bound at.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				itemListener.onTrackClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		});
	}
}
