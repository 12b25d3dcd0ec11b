/*
 * A plugin whose only effect is one settings entry that opens the in-app feedback screen. It has
 * no icon, no player reaction and no action bar entry, and it reports no unmet prerequisite. All
 * its work happens in createSettingsItem, which reads resources from the plugin's context, so that
 * context must already be set.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;
import com.brarivo.blackbird.ui.FeedbackActivity;

import java.util.ArrayList;

public class ContactUsPlugin extends Plugin {

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public int getTitle() {
		return R.string.plugin_contact_us;
	}

	@Override
	public void perform(View v, Activity activity) {
	}

	/**
	 * 0 means there is no prerequisite message, as opposed to the string id EqualiserPlugin
	 * returns when the device lacks support.
	 */
	@Override
	protected int arePrerequisitesFulfilled() {
		return 0;
	}

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "info@feedback.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "blackbird");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "test");
		// Selecting the entry launches FeedbackActivity through this explicit intent.
		Intent contactIntent = new Intent(context, FeedbackActivity.class);

		Resources res = context.getResources();
		// The item is keyed by its title string id. It is a TYPE_INTENT item with an Intent, as
		// the LastFMPlugin link entries are.
		SettingsItem si = new SettingsItem(this,
				R.string.plugin_contact_us,
				SettingsItem.TYPE_INTENT,
				res.getString(R.string.plugin_contact_us), contactIntent);
		itms.add(si);
	}

	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	@Override
	protected void setSettingsPrivate(int controlId, Object value) {
		
	}

	@Override
	public void onPlayer(int action, Song song) {
		
	}

}
