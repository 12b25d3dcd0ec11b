/*
 * A plugin that adds the app-wide settings section: a header with the manage icon and one switch
 * that allows mobile connections. The switch shows the current useMobileConnection value, and when
 * it changes, setSettingsPrivate writes the new Boolean back. The plugin has no player behaviour
 * and no prerequisites.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import java.util.ArrayList;

public class GlobalSettings extends Plugin {

	@Override
	public int getIcon() {
		return android.R.drawable.ic_menu_manage;
	}

	@Override
	public int getTitle() {
		return R.string.global_main_settings;
	}

	@Override
	public void perform(View v, Activity activity) {
	}

	@Override
	protected int arePrerequisitesFulfilled() {
		return 0;
	}

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
		Resources res = context.getResources();
		// Header entry: TYPE_HEADER, no control value, with the plugin icon, the same shape
		// LastFMPlugin uses.
		SettingsItem si = new SettingsItem(this,
				1, SettingsItem.TYPE_HEADER,
				res.getString(R.string.global_main_settings), null, getIcon());
		itms.add(si);

		si = new SettingsItem(this, R.string.global_use_mobile_connection,
				SettingsItem.TYPE_BOOL,
				res.getString(R.string.global_use_mobile_connection),
				useMobileConnection);
		itms.add(si);
	}

	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	@Override
	protected void setSettingsPrivate(int controlId, Object value) {
		// Matches on the string id that serves as the item id; the header and unknown ids change
		// nothing. value must be a Boolean.
		switch (controlId) {
		case R.string.global_use_mobile_connection:
			useMobileConnection = ((Boolean) value).booleanValue();
			break;
		}
	}

	@Override
	public void onPlayer(int action, Song song) {
		
	}
}
