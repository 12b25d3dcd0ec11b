package com.brarivo.blackbird.musicPlayer.plugins.likeit;

import android.app.Activity;

/**
 * The Twitter form of "like it". LikeItPlugin builds its popup item but never shows it, so no
 * screen is written for it.
 */
public class TwitterActivity extends Activity {
}
