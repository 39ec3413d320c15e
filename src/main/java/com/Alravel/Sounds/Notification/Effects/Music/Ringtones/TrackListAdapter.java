/*
 * Binds a Playlist to a RecyclerView: the row count and contents come from the playlist, the
 * current index is shown in bold on an activated, tinted row, and taps and long presses go back to
 * the owner through its two listener interfaces with the row's adapter position. Replacing the
 * playlist rebinds every row.
 */
package com.Alravel.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, with its title and description. The current track's row is
 * marked. A tap plays the row's track; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	interface OnTrackClickListener {
		void onTrackClick(int trackIndex);
	}

	interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int trackIndex);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	/**
	 * May be null; the adapter then reports no rows and getItem returns null.
	 */
	private Playlist playlist;

	TrackListAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The count, the contents and the current row may all differ, so every row is rebound.
		notifyDataSetChanged();
	}

	/** The track at a position, or null when there is none. */
	AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		final AudioItem item = getItem(position);
		// Holders are recycled, so typeface, activation and background are set in both branches; a
		// background of 0 clears the tint left by an earlier current row.
		final boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// Host.describe reads this activated flag to mark the current row.
		holder.itemView.setActivated(current);
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
			description = itemView.findViewById(R.id.track_row_description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while a change is pending, and
			// that value is passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// The same position rule applies to the menu listener.
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
