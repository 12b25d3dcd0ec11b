/*
 * Checks Playlist's moves in each play mode, saving and reloading the playlist, the tag fallback
 * for an untagged file, and how PlayerService handles start actions and a client whose callbacks
 * throw. Every test starts from setUp: three 2-second WAV files are added to a freshly started
 * player's playlist and their tags are read. tearDown stops the service.
 */
package com.brarivo.blackbird.musicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;

import com.brarivo.blackbird.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules playback rests on: the play modes, the saved playlist and the service's actions. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
	PlayerActivity activity;
	PlayerService service;
	Playlist playlist;

	@Before
	public void setUp() throws Exception {
		File dir = Songs.folder("Rules");
		String[] files = new String[3];
		// The files are 0.wav to 2.wav, named Song0 to Song2, so a song's index equals the digit
		// in its name.
		for (int i = 0; i < 3; i++) {
			files[i] = Songs.wav(dir, i + ".wav", "Song" + i, "Artist", "Album", 2).getAbsolutePath();
		}
		activity = PlayerHost.start(new Intent(Intent.ACTION_MAIN)).get();
		playlist = activity.getPlaylist();
		service = PlayerHost.service();
		// eachActionOfAStartIntentActsOnPlayback expects the service to be playing right after
		// this, without any play call.
		playlist.addFiles(files);
		Songs.awaitTags(playlist);
	}

	@After
	public void tearDown() throws Exception {
		service.stop();
	}

	@Test
	public void normalStopsAtTheEndsAndContinualWraps() {
		playlist.setPlayingMode(Playlist.PLAY_MODE_NORMAL);
		assertTrue(playlist.moveToNextSong());
		assertTrue(playlist.moveToNextSong());
		// In normal mode a move past index 2 of 3 fails and keeps the index; moving back from 0
		// fails the same way.
		assertFalse(playlist.moveToNextSong());
		assertEquals(2, playlist.getCurrentSongIdx());
		playlist.moveTo(0);
		assertFalse(playlist.moveToPrevSong());
		assertEquals(0, playlist.getCurrentSongIdx());

		playlist.setPlayingMode(Playlist.PLAY_MODE_CONTINUAL);
		// Continual mode wraps: previous from 0 goes to 2, and next from 2 goes back to 0.
		assertTrue(playlist.moveToPrevSong());
		assertEquals(2, playlist.getCurrentSongIdx());
		assertTrue(playlist.moveToNextSong());
		assertEquals(0, playlist.getCurrentSongIdx());
	}

	@Test
	public void randomPlaysEachSongOnceAndContinualRandomStartsAgain() {
		playlist.setPlayingMode(Playlist.PLAY_MODE_RANDOM);
		HashSet<Integer> seen = new HashSet<Integer>();
		seen.add(playlist.getCurrentSongIdx());
		assertTrue(playlist.moveToNextSong());
		seen.add(playlist.getCurrentSongIdx());
		// In random mode previous also goes to an unplayed song, so three positions cover all
		// three indexes and the next move fails.
		assertTrue(playlist.moveToPrevSong());
		seen.add(playlist.getCurrentSongIdx());
		assertEquals(3, seen.size());
		assertFalse(playlist.moveToNextSong());

		playlist.setPlayingMode(Playlist.PLAY_MODE_CONTINUAL_RANDOM);
		playlist.moveToNextSong();
		playlist.moveToNextSong();
		assertTrue(playlist.moveToNextSong());
	}

	@Test
	public void theSavedPlaylistComesBackWithItsTagsAndCurrentSong() throws Exception {
		playlist.moveTo(2);
		Playlist loaded = Playlist.loadPlaylistFromSettings(service);
		assertEquals(3, loaded.getSongCount());
		assertEquals(2, loaded.getCurrentSongIdx());
		assertEquals("Song2", loaded.getCurrentSong().getName());
		assertEquals(2000, loaded.getCurrentSong().getDuration());

		// a save cut off before its index: an empty playlist instead of a crash
		new FileOutputStream(new File(service.getFilesDir(), Playlist.SETTINGS)).close();
		assertTrue(Playlist.loadPlaylistFromSettings(service).isEmpty());
	}

	@Test
	public void aSongWithoutTagsIsNamedAfterItsFile() throws Exception {
		Song song = new Song(Songs.mp3(Songs.folder("Rules"), "untagged.mp3", 2));
		song.extractInfoFromID3_jAudioTagger();
		assertEquals("untagged", song.getName());
		assertEquals(activity.getString(R.string.song_unknown_author), song.getAuthor());
		assertEquals(2000, song.getDuration());
	}

	@Test
	public void aClientWhoseCallbacksFailLeavesPlaybackAndItsReportsWorking() throws Exception {
		final Binder binder = new Binder();
		// a client whose process has died
		activity.player.registerCallback((IPlayerServiceCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPlayerServiceCallbacks.class }, (proxy, method, args) -> {
					if (method.getName().equals("asBinder")) {
						return binder;
					}
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(binder, args);
					}
					throw new DeadObjectException();
				}));
		act(PlayerService.ACTION_PAUSE);
		act(PlayerService.ACTION_PLAY);
		service.stop();
		assertTrue(service.isStoped());
		// After a stop, NEXT must still start playback even though the client threw on every
		// earlier report.
		act(PlayerService.ACTION_NEXT);
		assertTrue(service.isPlaying());
		PlayerHost.idle();
		// the player screen still hears of it
		assertEquals(R.drawable.ic_control_pause_new1,
				shadowOf(activity.playButton.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Calls onStartCommand directly with the action in EXTRA_ACTION, the way MediaButtonReceiver's
	 * intents carry it.
	 */
	private void act(int action) {
		service.onStartCommand(new Intent(service, PlayerService.class).putExtra(PlayerService.EXTRA_ACTION, action), 0, 1);
	}

	@Test
	public void eachActionOfAStartIntentActsOnPlayback() {
		assertTrue(service.isPlaying());
		act(PlayerService.ACTION_PLAY_PAUSE);
		assertFalse(service.isPlaying());
		act(PlayerService.ACTION_PLAY_PAUSE);
		assertTrue(service.isPlaying());
		act(PlayerService.ACTION_PAUSE);
		assertFalse(service.isPlaying());
		act(PlayerService.ACTION_PLAY);
		assertTrue(service.isPlaying());
		act(PlayerService.ACTION_NEXT);
		assertEquals(1, playlist.getCurrentSongIdx());
		act(PlayerService.ACTION_PREV);
		assertEquals(0, playlist.getCurrentSongIdx());
		// An unknown action code leaves playback as it is.
		act(99);
		assertTrue(service.isPlaying());
		act(PlayerService.ACTION_STOP);
		assertTrue(service.isStoped());
		// A null intent resumes playback from the stopped state.
		service.onStartCommand(null, 0, 2);
		assertTrue(service.isPlaying());
	}
}
