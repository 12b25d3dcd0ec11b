/*
 * Lets the user pick the application skin from the settings list. It contributes one combobox item
 * listing Skin.getSkinsNames(). Stored values loaded at startup and later choices both arrive in
 * setSettingsPrivate, which passes a non-empty name to Skin.setCurrentSkin.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import eu.brarivo.ui.Skin;

import java.util.ArrayList;

public class SkinsPlugin extends Plugin
{
	private static final String TAG = "SkinsPlugin";

	@Override
	public int getTitle() {
		return R.string.plugin_skins_title;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_skins;
	}

	@Override
	public void perform(View clickedView, Activity context) {}
	
	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	@Override
	public void onPlayer(int action, Song song) {}

	

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
		// Needs context, which initPlugins sets before loadingSettingsPrivate calls this method.
		Resources res = context.getResources();
		// The nonzero id makes loadingSettingsPrivate load this item. TYPE_COMBOBOX is stored as
		// a String chosen from Skin.getSkinsNames().
		SettingsItem item = new SettingsItem(this, R.string.plugin_skins_title, 
				SettingsItem.TYPE_COMBOBOX, res.getString(getTitle()), 
				Skin.getSkinsNames(), 
				getIcon());
		itms.add(item);
	}

	@Override
	protected void setSettingsPrivate(int id, Object obj) {
		// loadingSettingsPrivate reads an empty string when nothing is stored, so on first run the
		// current skin is left unchanged.
		if(obj != null && !((String)obj).equals(""))
			Skin.setCurrentSkin((String)obj);
	}

	@Override
	protected int arePrerequisitesFulfilled() {
		return 0;
	}
}
