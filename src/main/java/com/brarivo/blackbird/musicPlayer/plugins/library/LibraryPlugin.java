/*
 * Supplies a gallery plugin whose view is a TabView with four entries, labelled by the artist,
 * album, genre and song strings. getOrder returns Direction.left and integrateToActionBar returns
 * false. getTitle, getIcon and arePrerequisitesFulfilled return 0, and the remaining overrides
 * have empty bodies, so menu, settings, player and selection events change no state here.
 */
package com.brarivo.blackbird.musicPlayer.plugins.library;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.plugins.PluginWithGalleryView;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;
import com.brarivo.blackbird.ui.TabView;

import java.util.ArrayList;

public class LibraryPlugin extends PluginWithGalleryView
{

	@Override
	protected Direction getOrder()
	{
		return Direction.left;
	}

	@Override
	public int getTitle()
	{
		return 0;
	}

	@Override
	protected View getViewForPluginGallery( Context ctx, ViewGroup parent)
	{
		// A new TabView is made on each call, so no tab state is kept between calls; each
		// addContent gets null and 0 before its label resource.
		TabView tv = new TabView(ctx);
		tv.addContent(null,0,R.string.plugin_library_artist);
		tv.addContent(null,0,R.string.plugin_library_album);
		tv.addContent(null,0,R.string.plugin_library_gendre);
		tv.addContent(null,0,R.string.plugin_library_song);
		return tv;
	}
	
	@Override
	protected void preUpdateUI()
	{

	}
	
	@Override
	protected void postUpdateUI()
	{

	}

	@Override
	public int getIcon()
	{
		return 0;
	}

	@Override
	protected int arePrerequisitesFulfilled()
	{
		return 0;
	}

	@Override
	public void perform( View view,Activity a)
	{

	}

	@Override
	protected void onSelected( boolean selected)
	{

	}

	@Override
	public boolean integrateToActionBar()
	{
		return false;
	}

	@Override
	public void onMenuItemSelected( int featureId)
	{

	}

	@Override
	public void onMenuCreate( Menu menu)
	{

	}

	@Override
	protected void setSettingsPrivate( int key,Object value)
	{
	
	}

	@Override
	public void createSettingsItem( ArrayList<SettingsItem> items)
	{

	}

	@Override
	public void onPlayer( int eventCode,Song song)
	{

	}

}
