/*
 * Shows a playlist's songs as list rows, followed by one extra last row whose button opens the
 * file chooser for a result. The constructor reads the row and text colors from the current theme
 * once. Each getView call builds a new row: it marks the current song with a play or pause icon,
 * alternates the background color, and, in the two random modes, gives already played songs the
 * second text color. getCount and getItemId both account for the extra row, whose position equals
 * the song count.
 */
package com.brarivo.blackbird.musicPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.fileChooser.FileChooserActivity;
import com.brarivo.blackbird.util.Util;

import eu.brarivo.ui.Skin;

public class PlayListAdapter extends ArrayAdapter<Song>
{
	/**
	 * Key passed to the current skin so it can choose the layout of the "add songs" row.
	 */
	public static final int SKIN_ADD_LAYOUT=1555;
	
	/**
	 * Shared with the service side; getView reads its songs, current index, mode and player state
	 * on every call.
	 */
	Playlist playlist;
	/**
	 * Alternating row backgrounds, then the normal and the "played" text color, fixed at
	 * construction time.
	 */
	int firstColor,secondColor,textColor,textColor2;
	Context context;

	public PlayListAdapter(Context context, Playlist data)
	{
		super(context, R.layout.playlist_item_layout, data.songs);
		playlist = data;
		this.context = context;
		Resources r = context.getResources();
		// The four colors of the Playlist styleable: two alternating row backgrounds, then the
		// normal and the "played" text color.
		TypedArray a=context.getTheme().obtainStyledAttributes(R.styleable.Playlist);

		firstColor = a.getColor(R.styleable.Playlist_playlist_first_color, r.getColor(R.color.list_first_color));
		secondColor = a.getColor(R.styleable.Playlist_playlist_second_color, r.getColor(R.color.list_second_color));
		textColor = a.getColor(R.styleable.Playlist_playlist_text_color,0xFFFF);
		textColor2 = a.getColor(R.styleable.Playlist_playlist_text_color2,r.getColor(R.color.main_color));
		a.recycle();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Song current;
		View ret;
		Skin s=Skin.getCurrentSkin();

		// the extra last row is the "add songs" button
		if (position == playlist.getSongCount())
		{
			
			// The skin gets this adapter, SKIN_ADD_LAYOUT and the default add-row layout id, and
			// the id it returns is inflated.
			ret = inflater.inflate(s.getProperties(this,SKIN_ADD_LAYOUT,R.layout.playlist_add_item_layout),null);
			ImageButton addButt = (ImageButton) ret.findViewById(R.id.playlist_add_item);
			addButt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((Activity) context).startActivityForResult(new Intent(context, FileChooserActivity.class), Activity.RESULT_FIRST_USER);
				}
			});
		}
		else
		{
			current = playlist.songs.elementAt(position);
			// convertView is not reused, so each call inflates a fresh row and none of the setup
			// below depends on earlier state.
			ret = inflater.inflate(R.layout.playlist_item_layout, null);
			ImageView icon = (ImageView) ret.findViewById(R.id.playlist_item_icon);
			if (position == playlist.getCurrentSongIdx())
			{
				icon.setVisibility(View.VISIBLE);
				// The icon shows the player's live state, so the row must be redrawn when playback
				// starts or pauses.
				icon.setImageResource(playlist.player.isPlaying()?R.drawable.play_icon:R.drawable.pause_icon);
			}
			else 
			{
				icon.setVisibility(View.INVISIBLE);
			}
			LinearLayout line=(LinearLayout)ret.findViewById(R.id.playlist_item_layout);
			// Odd positions get firstColor and even ones secondColor; for example row 0 gets
			// secondColor and row 1 firstColor.
			line.setBackgroundColor(position%2!=0?firstColor:secondColor);
			TextView nameView = (TextView) ret.findViewById(R.id.playlist_item_name);
			nameView.setTextColor(textColor);
			nameView.setText(current.getName());
			
			// in the random modes already played songs get the second text color
			boolean played=(playlist.mode==Playlist.PLAY_MODE_RANDOM);
			// played only enables the recolor; for example, in PLAY_MODE_RANDOM a song whose
			// isPlayed() is true is drawn in textColor2.
			played|=(playlist.mode==Playlist.PLAY_MODE_CONTINUAL_RANDOM)  ;
			if(played&&current.isPlayed())
				nameView.setTextColor(textColor2);
			
			TextView timeView = (TextView) ret.findViewById(R.id.playlist_item_duration);
			timeView.setText(Util.formatDuration(current.getDuration()));
			timeView.setTextColor(textColor);
		}
		return ret;
	}

	@Override
	public int getCount()
	{
		// One more than the backing song list; for example 3 songs give 4 rows, positions 0 to 2
		// for songs and 3 for the add row.
		return super.getCount() + 1;
	}

	@Override
	public long getItemId (int position)
	{
		// The add row has no backing Song, so its id is simply its position.
		return position ==  playlist.getSongCount() ? position : super.getItemId(position);
	}
}
