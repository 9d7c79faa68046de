/*
 * RecyclerView adapter that draws each track of its Playlist into a row inflated from a
 * caller-chosen layout and hands taps and long presses back through two listener interfaces. Rows
 * read the playlist's current index and playback state only at bind time, so after a track or
 * state change the owner has to ask for a rebind; setPlaylist rebinds every row. A null playlist
 * shows no rows.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description of each track. The current track's row is
 * activated (highlighted), and its state mark shows whether the list is playing (plain) or paused
 * (selected). A tap reports the row; a long press opens its context menu, which the screen fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	interface AudioRowListener {
		void onTrackSelected(int position);
	}

	interface AudioContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final AudioRowListener rowListener;
	private final AudioContextListener contextListener;
	/**
	 * The layout must contain the title, description and state views that RowHolder looks up.
	 */
	private final int rowLayout;
	private Playlist playlist;

	AudioListAdapter(Context context, AudioRowListener rowListener, AudioContextListener contextListener,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.rowListener = rowListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	Object getItem(int position) {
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
	public void onBindViewHolder(RowHolder holder, int position) {
		// Only called for positions below getItemCount, so the playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty description collapses its view, so the title has the row to itself.
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		boolean current = playlist.isCurrentIndex(position);
		AudioService.PlaybackState state = playlist.playbackState;
		// Activation reaches the row's children too, so the state mark is set after the row.
		holder.itemView.setActivated(current);
		// The mark shows only on the current row and only while the state is not Stopped, so
		// Preparing shows it too; INVISIBLE rather than GONE keeps its space on every row, so
		// titles stay aligned.
		holder.state.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
		// Selected only while paused; a playing or preparing row leaves it unselected.
		holder.state.setSelected(state == AudioService.PlaybackState.Paused);
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final View state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.audio_row_title);
			description = (TextView) row.findViewById(R.id.audio_row_description);
			state = row.findViewById(R.id.audio_row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed, and it is passed on unchanged.
			rowListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The listener fills the menu; the same position rule applies.
			contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
