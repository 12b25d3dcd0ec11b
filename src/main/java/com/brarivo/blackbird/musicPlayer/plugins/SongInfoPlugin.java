/*
 * Shows the current song's name, author, album and first cover as one page of the plugin gallery.
 * getViewForPluginGallery inflates the skin's layout, or the default one, and keeps its four
 * views. onPlayer stores the song from a player event, which may arrive on a service thread, and
 * queues updateUI on the activity's UI thread. postUpdateUI then copies the stored song into those
 * views. The other overrides add no menu, settings, action-bar entry or prerequisites.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import eu.brarivo.ui.Skin;

import java.util.ArrayList;

/**
 * The middle page: name, author, album and cover of the current song.
 */
public class SongInfoPlugin extends PluginWithGalleryView {
	public static final int SKIN_LAYOUT = 6456464;
	Song song;
	TextView name;
	TextView author;
	TextView album;
	ImageView cover;

	@Override
	protected View getViewForPluginGallery(Context context, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A skin may supply its own layout under SKIN_LAYOUT, but that layout must still contain
		// the four ids looked up below; findViewById returns null for any id it lacks.
		View v = inflater.inflate(Skin.getCurrentSkin().getProperties(this, SKIN_LAYOUT, R.layout.song_info_layout_inc), null);
		name = (TextView) v.findViewById(R.id.player_songname_tv);
		author = (TextView) v.findViewById(R.id.player_author_tv);
		album = (TextView) v.findViewById(R.id.player_album_tv);
		cover = (ImageView) v.findViewById(R.id.player_cover);
		return v;
	}

	/**
	 * Player events come from the service's threads, so the page is updated on the UI thread.
	 */
	@Override
	public void onPlayer(int action, Song song) {
		this.song = song;
		context.runOnUiThread(new Runnable() {
			public void run() {
				updateUI();
			}
		});
	}

	@Override
	protected void preUpdateUI() {
	}

	@Override
	protected void postUpdateUI() {
		// Returns without touching the views when hasGui is false or when no song has arrived yet
		// from onPlayer.
		if (!hasGui || song == null) {
			return;
		}
		name.setText(song.getName());
		author.setText(song.getAuthor());
		album.setText(song.getAlbum());
		// Only the cover at index 0 is shown. A null path clears the image instead of leaving the
		// previous song's cover, and a file that can't be decoded also yields a null bitmap.
		String coverPath = song.getCover(0);
		cover.setImageBitmap(coverPath == null ? null : BitmapFactory.decodeFile(coverPath));
	}

	@Override
	protected Direction getOrder() {
		return Direction.right;
	}

	@Override
	public void onMenuCreate(Menu menu) {
	}

	@Override
	public void onMenuItemSelected(int itemID) {
	}

	@Override
	protected void onSelected(boolean selected) {
	}

	@Override
	public int getTitle() {
		return R.string.plugin_song_info_sharing;
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	@Override
	public void perform(View v, Activity context) {
	}

	@Override
	protected int arePrerequisitesFulfilled() {
		return 0;
	}

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
	}

	@Override
	protected void setSettingsPrivate(int id, Object obj) {
	}
}
