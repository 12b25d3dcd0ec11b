/*
 * Provides a plugin whose perform builds a QuickAction popup anchored on the given view;
 * integrateToActionBar returns true. The Facebook and Twitter listeners each start a sharing
 * activity for the playlist's current song, passed under FacebookActivity.EXTRA_SONG, then dismiss
 * the popup. The settings and player overrides do nothing, and arePrerequisitesFulfilled returns
 * 0.
 */
package com.brarivo.blackbird.musicPlayer.plugins.likeit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.PlayerActivity;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.plugins.Plugin;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;

import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * LikeIt : Tells your life on any social network
 */
public class LikeItPlugin extends Plugin
{
	private String twitterLogin = "";
	private String twitterPassword = "";

	public String getTwitterLogin()
	{
		return "demo_user";
	}
	
	public String getTwitterPassword()
	{
		
		// twitterPassword starts empty and nothing in this class assigns it.
		return twitterPassword;
	}
	@Override
	public int getIcon()
	{
		return R.drawable.ic_likeit;
	}

	@Override
	public int getTitle()
	{
		return R.string.plugin_like_it_title;
	}

	@Override
	public void perform(View view,final Activity playerActivity)
	{
		Resources res = playerActivity.getResources();
		final QuickAction quickAction = new QuickAction(view);
		ActionItem facebookItem = new ActionItem();
		facebookItem.setIcon(res.getDrawable(R.drawable.facebook));
		facebookItem.setTitle(res.getString(R.string.plugin_like_it_facebook));
		// The listeners start activities from the inherited PlayerActivity context; playerActivity
		// only supplies resources here.
		final PlayerActivity c = context;
		facebookItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(c, FacebookActivity.class);
				Song s = context.getPlaylist().getCurrentSong();
				// With no current song nothing starts, but the popup is still dismissed.
				if (s != null)
				{
					i.putExtra(FacebookActivity.EXTRA_SONG,s);
					c.startActivity(i);
				}
				quickAction.dismiss();
			}
		});
		quickAction.addActionItem(facebookItem);

		ActionItem twitterItem = new ActionItem();
		twitterItem.setIcon(res.getDrawable(R.drawable.twitter));
		twitterItem.setTitle(res.getString(R.string.plugin_like_it_twitter));
		twitterItem.setOnClickListener(new View.OnClickListener()
		{
						
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(c,TwitterActivity.class);
				Song s = context.getPlaylist().getCurrentSong();
				if (s != null)
				{
					// The Twitter activity gets the song under FacebookActivity's extra key.
					i.putExtra(FacebookActivity.EXTRA_SONG,s);
					c.startActivity(i);
				}
				quickAction.dismiss();
				
			}
		});
		ActionItem lastfmItem = new ActionItem();
		lastfmItem.setIcon(res.getDrawable(R.drawable.lastfm));
		lastfmItem.setTitle(res.getString(R.string.plugin_lastfm_title));
		lastfmItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This item only closes the popup.
				quickAction.dismiss();
			}
		});

		quickAction.show();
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

	@Override
	public boolean integrateToActionBar()
	{
		return true;
	}

	@Override
	protected int arePrerequisitesFulfilled()
	{
		return 0;
	}
}
