package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import eu.brarivo.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SharePlugin extends Plugin{

	private static final String TAG = "SharePlugin";
	@Override
	public int getIcon() {
		return android.R.drawable.ic_menu_share;
	}

	@Override
	public int getTitle() {
		// Returns no title resource; the action bar button uses getIcon instead.
		return 0;
	}

	@Override
	public boolean integrateToActionBar() {
		// Returning true makes initActionBar add a button whose item id is this plugin's hashCode.
		// onActionBarItemClick matches that id to call perform.
		return true;
	}

	@Override
	public void perform(View clickedView,Activity context) {
		
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		
		/** Set proper type*/
		share.setType("audio/*");
		
		/**Set some text if we wish to send it with the audio file*/
		share.putExtra(android.content.Intent.EXTRA_TEXT, "I'm being sent!!");
		
		final QuickAction quickAction = new QuickAction(clickedView);
		final PackageManager pm = context.getPackageManager();
		// The probe intent is used only to find candidate apps and is never started. If nothing
		// resolves, the popup is shown with no items.
		List<ResolveInfo> list = pm.queryIntentActivities(share, 0);
		
		for (final ResolveInfo info : list){
			
			Log.i(TAG, info.toString());
			
			ActionItem newItem = new ActionItem();
			newItem.setIcon(info.loadIcon(pm));
			newItem.setTitle(info.loadLabel(pm).toString());
			newItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendVia(info);
					// Closes the popup once a target has been chosen.
					quickAction.dismiss();
				}
			});
			
			quickAction.addActionItem(newItem);
		}
		
		quickAction.show();
	}
	
	private void sendVia(ResolveInfo info) {
		// A new intent carries the song as EXTRA_STREAM and names the chosen component explicitly,
		// so only that activity receives it.
		Intent actionIntent = new Intent(android.content.Intent.ACTION_SEND);
		actionIntent.setType("audio/mpeg");
		
		// Uses the PlayerActivity set by initPlugins, not the Activity passed to perform. The song
		// is read from the playlist at click time, not when the popup opened.
		actionIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+this.context.getPlaylist().getCurrentSong().getPath()));
		
		actionIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		this.context.startActivity(actionIntent);
		
	}

	@Override
	public void onPlayer(int action, Song songFile) {}

	@Override
	protected int arePrerequisitesFulfilled() {
		return 0;
	}

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {}

	@Override
	protected void setSettingsPrivate(int id, Object obj) {}

}
