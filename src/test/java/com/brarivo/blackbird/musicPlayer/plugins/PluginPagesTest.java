/*
 * Drives the player's plugin pager under Robolectric. Each test starts the player with two tagged
 * silent WAVs in a fresh album, a cover image beside them and Wi-Fi on, then swipes between pages
 * to check the song info, lyrics and equaliser pages. Lyrics come from background tasks whose HTTP
 * goes to the local server that Web.start installs as proxy, so the tests poll with awaitLyrics,
 * which alternates sleeping and running the main looper. setUp depends on its order: server and
 * files exist before the player starts, and tags are read before the first song is chosen.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.PlayerActivity;
import com.brarivo.blackbird.musicPlayer.PlayerHost;
import com.brarivo.blackbird.musicPlayer.Playlist;
import com.brarivo.blackbird.musicPlayer.Songs;
import com.brarivo.blackbird.musicPlayer.Web;
import com.brarivo.blackbird.ui.VerticalSeekBar;

import greendroid.widget.PagedView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webstandin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class PluginPagesTest {
	PlayerActivity activity;
	Playlist playlist;
	/**
	 * Replaced by a new server in the network-failure test after the old one is stopped, so
	 * tearDown always stops the current one.
	 */
	WebStandIn web;
	File music;
	/** Plugins live as long as the app; a new album per test gives each test songs of its own. */
	static int run;

	@Before
	public void setUp() throws Exception {
		// The proxy properties are set before the player starts, so the app's later HTTP requests
		// reach the server serving stubs/web/data.
		web = Web.start();
		music = Songs.folder("Pages");
		// Counted before the albums are named: the first test run gets First1 and Second1, the
		// next First2 and Second2.
		run++;
		Songs.wav(music, "1.wav", "Alpha", "Ann", "First" + run, 2);
		Songs.wav(music, "2.wav", "Beta", "Bob", "Second" + run, 2);
		// A 4×4 JPEG; the song info test expects a cover 4 pixels wide, which can only come from
		// this file.
		Bitmap cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(music, "cover.jpg"))) {
			cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		activity = PlayerHost.start(new Intent(Intent.ACTION_MAIN)).get();
		Web.wifi(activity, true);
		playlist = activity.getPlaylist();
		playlist.addFiles(new String[] { new File(music, "1.wav").getPath(), new File(music, "2.wav").getPath() });
		// Returns once every song reports a positive duration, polling up to 200 times 25 ms.
		Songs.awaitTags(playlist);
		// Makes Alpha the current song, so the pages start on Alpha and the next button leads to
		// Beta.
		activity.getPlaylist().moveTo(0);
	}

	@After
	public void tearDown() throws Exception {
		PlayerHost.stopPlayback();
		web.stop();
	}

	private PagedView pager() {
		return (PagedView) activity.findViewById(R.id.plugin_paged_view);
	}

	/** A finger moved across the pager: to the left shows the next page. */
	private void swipe(boolean toNext) {
		PagedView pager = pager();
		// Moving toward next drags x from 250 to 50 via 150 at 50 ms; back drags the other way; y
		// stays at 100.
		float from = toNext ? 250 : 50;
		float to = toNext ? 50 : 250;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 100, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // lays the page out
	}

	private String text(int id) {
		// A missing id gives a NullPointerException rather than a failed assertion.
		return ((TextView) pager().findViewById(id)).getText().toString();
	}

	/** Waits for the lyrics download that runs in the background. */
	private void awaitLyrics() throws InterruptedException {
		// Stops after 200 rounds of 25 ms (5 s) without failing, so a timeout surfaces only in the
		// assertions that follow.
		for (int i = 0; i < 200 && pager().findViewById(R.id.lyric_progressbar).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(25);
			PlayerHost.idle();
		}
	}

	@Test
	public void songInfoShowsTheCurrentSongsTagsAndCover() throws Exception {
		// Runs pending main-looper work so the song info page has shown the tags and cover.
		PlayerHost.idle();
		assertTrue(activity.getPagedViewAdapter().getCurrentVisiblePlugin() instanceof SongInfoPlugin);
		assertEquals("Alpha", text(R.id.player_songname_tv));
		assertEquals("Ann", text(R.id.player_author_tv));
		assertEquals("First" + run, text(R.id.player_album_tv));
		ImageView cover = (ImageView) pager().findViewById(R.id.player_cover);
		assertEquals(4, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void lyricsComeFromAVideoDescriptionOrTheLyricsApiAndThenFromTheCaches() throws Exception {
		// One swipe from the song info page must land on the lyrics page.
		swipe(true);
		assertTrue(activity.getPagedViewAdapter().getCurrentVisiblePlugin() instanceof LyricsPlugin);
		awaitLyrics();
		assertEquals("Alpha", text(R.id.lyric_title));
		assertTrue(text(R.id.lyric_text), text(R.id.lyric_text).startsWith("Alpha, alpha,"));

		// The lyrics page follows the current song, so pressing next must bring Beta's text.
		activity.findViewById(R.id.player_next_button).performClick();
		awaitLyrics();
		assertTrue(text(R.id.lyric_text), text(R.id.lyric_text).startsWith("Beta, beta,"));

		// With the server stopped, Alpha's text can only come from what the plugin already holds.
		web.stop();
		activity.findViewById(R.id.player_backward_button).performClick();
		awaitLyrics();
		assertTrue(text(R.id.lyric_text).startsWith("Alpha, alpha,"));
		LyricsPlugin lyrics = (LyricsPlugin) Plugin.getPlugin(LyricsPlugin.class);
		// The memory cache is emptied while the server is still down, so Beta's text must come
		// from storage outside lyrics.cache.
		lyrics.cache.clear();
		activity.findViewById(R.id.player_next_button).performClick();
		awaitLyrics();
		assertTrue(text(R.id.lyric_text).startsWith("Beta, beta,"));
		// An invisible warning icon shows that no error was reported while answering from the
		// caches.
		assertEquals(View.INVISIBLE, pager().findViewById(R.id.lyric_warming_ic).getVisibility());
	}

	@Test
	public void lyricsAreKeptUnderTheirOwnSongAndAnUnreadableCacheFileIsFetchedAgain() throws Exception {
		LyricsPlugin lyrics = (LyricsPlugin) Plugin.getPlugin(LyricsPlugin.class);
		String alpha = playlist.getCurrentSong().toUrlProperString();
		ArrayList<Runnable> held = new ArrayList<Runnable>();
		// Held tasks are collected instead of run, so Alpha's download is still waiting when next
		// is pressed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		swipe(true);
		// the next song comes while Alpha's download still waits
		activity.findViewById(R.id.player_next_button).performClick();
		// The normal executor is restored before the held downloads run on the test thread.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable download : held) {
			download.run();
		}
		PlayerHost.idle();
		assertTrue(text(R.id.lyric_text).startsWith("Beta, beta,"));
		// Alpha's late result is stored under Alpha's key, not under the current song Beta.
		assertTrue(lyrics.cache.get(alpha).toString().startsWith("Alpha, alpha,"));

		// Overwrites Alpha's stored lyrics file, named by toUrlProperString, with just two bytes,
		// so reading it back cannot yield the lyrics.
		try (DataOutputStream cut = new DataOutputStream(
				new FileOutputStream(new File(activity.getDir("lyrics", 0), alpha)))) {
			cut.writeShort(100);
		}
		// Emptying the memory cache forces the file to be read; the running server must then
		// supply Alpha again.
		lyrics.cache.clear();
		activity.findViewById(R.id.player_backward_button).performClick();
		awaitLyrics();
		assertTrue(text(R.id.lyric_text).startsWith("Alpha, alpha,"));
	}

	@Test
	public void lyricsWarnOfNoNetworkAndOfAServerThatFailsAndRefreshAsksAgain() throws Exception {
		// Wi-Fi goes off before the lyrics page is shown, so its first request meets no network.
		Web.wifi(activity, false);
		swipe(true);
		awaitLyrics();
		assertEquals(View.VISIBLE, pager().findViewById(R.id.lyric_warming_ic).getVisibility());
		assertEquals(activity.getString(R.string.no_network), text(R.id.lyric_warming_text));

		Web.wifi(activity, true);
		web.stop();
		// Wi-Fi is back but the server is stopped, so the refresh must report the server error
		// instead of no network.
		activity.onMenuItemSelected(0, new RoboMenuItem(5434164)); // Refresh
		awaitLyrics();
		assertEquals(activity.getString(R.string.plugin_lyrics_server_error), text(R.id.lyric_warming_text));

		// Stored in the field so tearDown stops this new server.
		web = Web.start();
		activity.onMenuItemSelected(0, new RoboMenuItem(5434164));
		awaitLyrics();
		assertTrue(text(R.id.lyric_text).startsWith("Alpha, alpha,"));
	}

	@Test
	public void theEqualiserShowsABarPerBandAndKeepsAMovedLevel() throws Exception {
		EqualiserPlugin equaliser = (EqualiserPlugin) Plugin.getPlugin(EqualiserPlugin.class);
		// Robolectric's Equalizer reports only the levels and the level range that were set
		equaliser.equalizer.setParameter(new int[] { android.media.audiofx.Equalizer.PARAM_LEVEL_RANGE }, new short[] { -1500, 1500 });
		// Every band starts at 0, the middle of the -1500 to 1500 range, so a raised level is
		// measurable.
		for (short band = 0; band < equaliser.equalizer.getNumberOfBands(); band++) {
			equaliser.equalizer.setBandLevel(band, (short) 0);
		}
		// Swiping back from the song info page must show the equaliser.
		swipe(false);
		assertTrue(activity.getPagedViewAdapter().getCurrentVisiblePlugin() == equaliser);
		android.view.ViewGroup bars = (android.view.ViewGroup) pager().findViewById(R.id.equalizer_container);
		assertEquals(equaliser.equalizer.getNumberOfBands(), bars.getChildCount());

		VerticalSeekBar bar = (VerticalSeekBar) bars.getChildAt(0);
		// createBitmap rejects a zero width, hence Math.max.
		bar.draw(new Canvas(Bitmap.createBitmap(Math.max(bar.getWidth(), 1), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		float before = bar.getValue();
		int x = bar.getWidth() / 2;
		int y = bar.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Six moves of 10 px upward end 60 px above the centre, where the finger lifts; moving up
		// must raise the value.
		for (int step = 1; step <= 6; step++) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - 10 * step, 0));
		}
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - 60, 0));
		float moved = bar.getValue();
		assertTrue(moved > before);
		// The moved level is saved under the key band0.
		assertEquals(moved, (Float) equaliser.loadValueFromSettings("band0", 0f), 0.01f);

		// The bar is reset while its page is off screen; coming back must restore the saved level
		// within 0.5.
		swipe(true);
		bar.setValue(before);
		swipe(false);
		assertEquals(moved, bar.getValue(), 0.5f);

		// a page built before the player connected shows no bars, and choosing it then is safe
		EqualiserPlugin early = new EqualiserPlugin();
		early.context = activity;
		early.getViewForPluginGallery(activity, pager());
		early.onPlayerConnected();
		early.onSelected(true);
		early.equalizer.release();
	}
}
