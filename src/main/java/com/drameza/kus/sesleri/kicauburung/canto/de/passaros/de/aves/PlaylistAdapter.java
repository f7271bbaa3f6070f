/*
 * Binds a Playlist to RecyclerView rows. The screen keeps the playlist and its current index and
 * playback state, and calls setPlaylist to swap it, which redraws every row; a null playlist shows
 * no rows. Each holder gets its tap and context-menu listeners once, when it is made, and they
 * report the row's position at the moment of the event. That position then goes back to the screen
 * through the two listener interfaces.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros.de.aves;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title and description, the current track in bold with its
 * play or pause state. A tap plays the row's track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Layout inflated for each row; it must hold views with ids row_title, row_description and
	 * row_state, or the RowHolder fields are null and binding throws.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, @LayoutRes int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds all rows, since the new list may differ in length, current index and playback
		// state.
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
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The parent gives the row its layout params; attachToRoot is false because RecyclerView
		// attaches the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time, not bind time, so a recycled holder reports its new row; it
				// can be RecyclerView.NO_POSITION (-1) while an update is pending.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// A bind only happens when getItemCount() is above zero, so playlist is non-null here; a
		// current index of -1 matches no row.
		boolean current = position == playlist.getCurrentIndex();
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The current row shows pause while paused and play while playing or preparing; a stopped
		// list shows no state.
		AudioService.PlaybackState state = playlist.playbackState;
		if (current && state != AudioService.PlaybackState.Stopped) {
			holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, unlike GONE for the description, keeps the icon's space, so rows keep
			// their layout as the current track moves.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	static class RowHolder extends RecyclerView.ViewHolder {

		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
		}
	}
}
