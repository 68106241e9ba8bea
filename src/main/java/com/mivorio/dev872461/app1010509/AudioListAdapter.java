/*
 * Binds a Playlist to a RecyclerView. The row count and each row's title and description come from
 * the playlist, and its current index picks the bold row. setPlaylist swaps the playlist and
 * rebinds every row, and a null playlist shows an empty list. Taps and long presses send the
 * holder's adapter position to their listeners, and either listener may be null.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a screen: one row per track of the playlist, from the screen's row layout,
 * with the current track in bold. A tap on a row goes to the ItemClickListener; a long press opens
 * the row's context menu, which the ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder>
{
	public interface ItemClickListener
	{
		/** trackId is the row's position, negative when the row has none any more. */
		void onTrackClick(int trackId);
	}

	public interface ContextMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int trackId);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, null when there is none. */
	public AudioItem getItem(int position)
	{
		// An out-of-range position or a null playlist gives null, which onBindViewHolder shows as
		// blank text.
		return null != playlist && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return null != playlist ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView attaches the row itself.
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// The bold row is decided at bind time, so a new current index shows only once rows are
		// rebound, for example through setPlaylist.
		boolean current = null != playlist && playlist.getCurrentIndex() == position;
		holder.title.setText(null != item ? item.title : null);
		// The typeface is set on every bind because holders are recycled; otherwise a reused row
		// could stay bold.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(null != item ? item.description : null);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.track_row_title);
			description = (TextView) row.findViewById(R.id.track_row_description);
			// Both listeners go on the whole row, so a tap or long press anywhere on it counts.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition returns NO_POSITION (-1) while the row is removed or an update is
			// pending, so listeners must check for a negative id.
			if (null != clickListener) clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			if (null != menuListener) menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
