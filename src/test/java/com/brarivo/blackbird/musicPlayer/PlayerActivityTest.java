/*
 * Starts the player with a plain launcher intent and checks the first screen. The player must be
 * bound with an empty playlist, the six controls must be visible, and the song-info plugin must be
 * the visible gallery page with its name view inflated.
 */
package com.brarivo.blackbird.musicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.plugins.SongInfoPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	@Test
	public void startsInSimpleLightWithItsControlsAndTheServiceConnected() throws Exception {
		PlayerActivity activity = PlayerHost.start(new Intent(Intent.ACTION_MAIN)).get();

		assertNotNull(activity.player);
		assertTrue(activity.player.getPlaylist().isEmpty());
		for (int id : new int[] { R.id.player_play_button, R.id.player_stop_button, R.id.player_next_button,
				R.id.player_backward_button, R.id.pb, R.id.player_playlist_btn }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
		// SongInfoPlugin has to be the page shown first, so changing its place in the gallery's
		// order breaks this check.
		assertTrue(activity.getPagedViewAdapter().getCurrentVisiblePlugin() instanceof SongInfoPlugin);
		assertNotNull(activity.pagedView.findViewById(R.id.player_songname_tv));
	}
}
