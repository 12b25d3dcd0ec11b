/*
 * Action-bar plugin whose perform pops a QuickAction anchored to the pressed view, with a details
 * entry and a settings entry. Only the settings entry has a click handler: it opens
 * SettingsActivity and dismisses the popup. The plugin has no settings of its own and no
 * prerequisites.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsActivity;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class MorePlugin extends Plugin {

	@Override
	public int getTitle() {
		return 0;
	}

	@Override
	public int getIcon() {
		return android.R.drawable.ic_menu_more;
	}

	@Override
	public void perform(View view, final Activity context) {


		// Anchored to the view that was pressed, so the popup appears next to it.
		final QuickAction quickAction = new QuickAction(view);
		
		Resources res = context.getResources();

		ActionItem infoItem = new ActionItem();
		infoItem.setIcon(res.getDrawable(android.R.drawable.ic_menu_info_details));
		infoItem.setTitle(res.getString(R.string.details));
		quickAction.addActionItem(infoItem);
			
		
		ActionItem settingsItem = new ActionItem();
		settingsItem.setIcon(res.getDrawable(android.R.drawable.ic_menu_preferences));
		settingsItem.setTitle(res.getString(R.string.settings));		
		// Both context and quickAction are final so this listener can use them.
		settingsItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, SettingsActivity.class);
				context.startActivity(i);
				quickAction.dismiss();
			}
		});
		quickAction.addActionItem(settingsItem);

		// Called after both items are added, so the popup shows the full list.
		quickAction.show();
	}

	@Override
	public boolean integrateToActionBar() {
		return true;
	}

	@Override
	public void onPlayer(int type, Song song) {
	}

	@Override
	protected void setSettingsPrivate(int id, Object value) {
	}

	@Override
	protected int arePrerequisitesFulfilled() {
		return 0;
	}
	
	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
	}

}
