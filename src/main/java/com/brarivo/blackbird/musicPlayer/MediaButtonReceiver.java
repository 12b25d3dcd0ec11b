/*
 * Maps two kinds of broadcast to one PlayerService action code and sends it with startService in
 * EXTRA_ACTION. A headset unplug becomes a pause, and a pressed media key becomes play/pause,
 * stop, pause, play, next or previous. A plugged headset, a key release, an unmapped key or any
 * other broadcast returns before a service intent is built.
 */
package com.brarivo.blackbird.musicPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns a media key into the matching PlayerService action, and pauses when a headset is
 * unplugged.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int action;
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
			// state 0 means unplugged
			if (intent.getIntExtra("state", 0) != 0) {
				return;
			}
			action = PlayerService.ACTION_PAUSE;
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Only the press is acted on, because the release of the same key would otherwise fire
			// the action a second time.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				action = PlayerService.ACTION_PLAY_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				action = PlayerService.ACTION_STOP;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				action = PlayerService.ACTION_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				action = PlayerService.ACTION_PLAY;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				action = PlayerService.ACTION_NEXT;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				action = PlayerService.ACTION_PREV;
				break;
			default:
				return;
			}
			// Stops lower-priority receivers of an ordered broadcast from also acting on a key
			// handled here; abortBroadcast belongs to ordered broadcasts, hence the check.
			if (isOrderedBroadcast()) {
				abortBroadcast();
			}
		} else {
			return;
		}
		Intent i = new Intent(context, PlayerService.class);
		i.putExtra(PlayerService.EXTRA_ACTION, action);
		context.startService(i);
	}
}
