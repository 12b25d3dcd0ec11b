/*
 * Names PlayerActivity as this GreenDroid application's home activity.
 */
package com.brarivo.blackbird.musicPlayer;

import greendroid.app.GDApplication;

public class PlayerApplication extends GDApplication
{
	@Override
	public Class<?> getHomeActivityClass()
	{
		return PlayerActivity.class;
	}

}
