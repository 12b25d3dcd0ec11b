/*
 * A plugin that reports playback to scrobbling apps through broadcast intents and builds its own
 * settings section. On START_PLAY and FINISH_PLAY, onPlayer sends the song's author, album, title
 * and duration. createSettingsItem checks whether the scrobbler app is installed. If it is, the
 * plugin offers an enable switch and a link to that app's settings; if not, it offers a store link
 * to install it. setSettingsPrivate stores the switch value into enable.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import eu.brarivo.util.Log;

import java.util.ArrayList;

public class LastFMPlugin extends Plugin {
	@Override
	public int getIcon() {
		return R.drawable.lastfm;
	}

	@Override
	public int getTitle() {
		return R.string.plugin_lastfm_title;
	}

	@Override
	public void perform(View v, Activity activity) {

	}

	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	/**
	 * START_PLAY and FINISH_PLAY notify both the Last.fm app and the scrobbler; any other action
	 * sends nothing.
	 */
	@Override
	public void onPlayer(int action, Song song) {
		// Resources supply the app name sent with each scrobbler intent.
		Resources res = context.getResources();

		switch (action) {
		case START_PLAY:
			Intent i = new Intent("fm.last.android.metachanged");
			i.putExtra("artist", song.getAuthor());
			i.putExtra("album", song.getAlbum());
			i.putExtra("track", song.getName());
			// This broadcast carries the duration in ms as a long, while the scrobbler intent
			// below takes whole seconds as an int.
			i.putExtra("duration", song.getDuration());
			context.sendBroadcast(i);

			Intent aslfm = new Intent("com.adam.aslfms.notify.playstatechanged");
			aslfm.putExtra("state", 0); // start playing (0)
			aslfm.putExtra("app-name", res.getString(R.string.app_name));
			aslfm.putExtra("app-package", "com.brarivo.blackbird");
			aslfm.putExtra("artist", song.getAuthor());
			aslfm.putExtra("album", song.getAlbum());
			aslfm.putExtra("track", song.getName());
			// 215000 ms becomes 215, since integer division drops any partial second.
			aslfm.putExtra("duration", (int) (song.getDuration() / 1000));
			context.sendBroadcast(aslfm);
			Log.i("Plugin", "start song " + song + " intent:"
					+ (song.getDuration() / 1000));
			break;
		case FINISH_PLAY:
			// The completion broadcast carries no song extras; only the scrobbler intent repeats
			// the track details.
			i = new Intent("fm.last.android.playbackcomplete");
			context.sendBroadcast(i);

			aslfm = new Intent("com.adam.aslfms.notify.playstatechanged");
			aslfm.putExtra("state", 3); // complete (3)
			aslfm.putExtra("app-name", res.getString(R.string.app_name));
			aslfm.putExtra("app-package", "com.brarivo.blackbird");
			aslfm.putExtra("artist", song.getAuthor());
			aslfm.putExtra("album", song.getAlbum());
			aslfm.putExtra("track", song.getName());
			aslfm.putExtra("duration", (int) (song.getDuration() / 1000));
			context.sendBroadcast(aslfm);
			Log.i("Plugin", "finish song " + song + " intent:"
					+ song.getDuration());
			break;
		}
	}

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
		Resources res = context.getResources();
		SettingsItem si;

		// The header uses id 0 with the plugin's title and icon.
		si = new SettingsItem(this, 0, SettingsItem.TYPE_HEADER,
				res.getString(getTitle()), null, getIcon());
		itms.add(si);
		try {
			// getApplicationIcon serves only as a presence check; its icon is discarded, and a
			// missing package jumps to the install entry.
			PackageManager pm = context.getPackageManager();
			// throws when the scrobbler app is not installed
			pm.getApplicationIcon("com.adam.aslfms");

			// The switch shows the current enable value and is keyed by its string id, which
			// setSettingsPrivate matches.
			si = new SettingsItem(this,
					R.string.plugin_lastfm_enable,
					SettingsItem.TYPE_BOOL,
					res.getString(R.string.plugin_lastfm_enable),
					enable);
			itms.add(si);

			Intent settingsIntent = new Intent(Intent.ACTION_MAIN);
			settingsIntent.setClassName("com.adam.aslfms",
					"com.adam.aslfms.SettingsActivity");

			si = new SettingsItem(this,
					R.string.plugin_lastfm_set,
					SettingsItem.TYPE_INTENT,
					res.getString(R.string.plugin_lastfm_set),
					settingsIntent);
			itms.add(si);

		} catch (PackageManager.NameNotFoundException e) {
			// Opens the store page for installing the scrobbler; no switch is offered until the
			// app is installed.
			Intent goToMarket = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.adam.aslfms"));

			si = new SettingsItem(this,
					R.string.plugin_lastfm_install,
					SettingsItem.TYPE_INTENT,
					res.getString(R.string.plugin_lastfm_install),
					goToMarket);
			itms.add(si);
		}
	}

	@Override
	protected void setSettingsPrivate(int controlId, Object value) {
		// Only the enable switch is handled, and value must be a Boolean.
		switch (controlId) {
		case R.string.plugin_lastfm_enable:
			enable = ((Boolean) value).booleanValue();
			break;
		}
	}
	
	@Override
	public int getSettingsItemDrawableId() {
		return R.drawable.lastfm_settings_item_bckg;
	}

	@Override
	protected int arePrerequisitesFulfilled() {
		return 0;
	}

}
