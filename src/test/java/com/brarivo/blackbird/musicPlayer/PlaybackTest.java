/*
 * Drives the whole player under Robolectric through its screens and checks each one. It covers the
 * file chooser, the transport buttons, song end, the playlist drawer, the play-mode popup,
 * quitting, restoring after a service restart, files opened by other apps, media keys and calls.
 * setUp writes three tagged WAV files (Music/a.wav 2 s, Music/b.wav 3 s, Music/sub/c.wav 2 s),
 * changes the time zone and starts the player. tearDown restores the zone and stops playback. Most
 * tests open the chooser through the menu's Add and run it with choose.
 */
package com.brarivo.blackbird.musicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.fileChooser.FileChooserActivity;

import eu.brarivo.ui.Skin;

import java.io.File;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	ActivityController<PlayerActivity> player;
	PlayerActivity activity;
	File music;
	/**
	 * The zone in force before setUp, put back in tearDown so the change does not carry into other
	 * tests.
	 */
	TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		music = Songs.folder("Music");
		Songs.wav(music, "a.wav", "Alpha", "Ann", "First", 2);
		Songs.wav(music, "b.wav", "Beta", "Bob", "First", 3);
		File sub = new File(music, "sub");
		sub.mkdir();
		Songs.wav(sub, "c.wav", "Gamma", "Cid", "Second", 2);
		// a zone half an hour off, where times must still read as lengths
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		player = PlayerHost.start(new Intent(Intent.ACTION_MAIN));
		activity = player.get();
	}

	@After
	public void tearDown() throws Exception {
		TimeZone.setDefault(zone);
		PlayerHost.stopPlayback();
	}

	/** Runs the chooser the player started, lets it act, and hands its result back. */
	private void choose(ChooserAction action) throws Exception {
		// Robolectric does not launch the requested chooser, so its intent is taken from the
		// player's shadow and checked to target FileChooserActivity. The chooser is then built
		// with that same intent, so its onCreate adds its extras to it.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileChooserActivity.class.getName(), started.intent.getComponent().getClassName());
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();
		action.act(chooser, (ListView) chooser.findViewById(R.id.file_chooser_lv));
		// The action must have finished the chooser. Its result code and intent are then handed to
		// the player through receiveResult, and idle lets the player handle them.
		assertTrue(chooser.isFinishing());
		shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		PlayerHost.idle();
	}

	interface ChooserAction {
		void act(FileChooserActivity chooser, ListView list) throws Exception;
	}

	private static int index(ListView list, String name) {
		// Row 0 is skipped because in a non-root folder it is the ".." parent row. A name that is
		// not found fails the test with that name as the message.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.file_chooser_item_label)).getText().toString().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	private static View row(ListView list, String name) {
		return list.getAdapter().getView(index(list, name), null, list);
	}

	/**
	 * Button 0 of a row is the check box and button 1 is the folder's play button, as the tests
	 * use them.
	 */
	private static View rowButton(View row, int index) {
		return ((ViewGroup) row.findViewById(R.id.file_chooser_item_button_container)).getChildAt(index);
	}

	@Test
	public void aFolderChosenFromThePlusRowReplacesThePlaylistWithItsSongsAndTags() throws Exception {
		ListView playlist = (ListView) activity.findViewById(R.id.playlist_lv);
		// Row 0 of the empty playlist is the plus row; its add item opens the chooser.
		View plusRow = playlist.getAdapter().getView(0, null, playlist);
		plusRow.findViewById(R.id.playlist_add_item).performClick();
		choose((chooser, list) -> rowButton(row(list, "Music"), 1).performClick());

		Playlist songs = activity.player.getPlaylist();
		Songs.awaitTags(songs);
		// All three files come in, sub/c included, and playback starts: picking the folder
		// replaces the playlist with everything below it.
		assertEquals(3, songs.getSongCount());
		assertTrue(activity.player.isPlaying());
		// folders first, then files by name
		View first = playlist.getAdapter().getView(0, null, playlist);
		// sub/c.wav (Gamma, 2 s) comes first, so row 0 reads 00:02. Index 2 is b.wav (Beta), whose
		// 3-second file gives 3000 ms.
		assertEquals("Gamma", ((TextView) first.findViewById(R.id.playlist_item_name)).getText().toString());
		assertEquals("00:02", ((TextView) first.findViewById(R.id.playlist_item_duration)).getText().toString());
		assertEquals("Beta", songs.songs.get(2).getName());
		assertEquals(3000, songs.songs.get(2).getDuration());
	}

	@Test
	public void theChooserClimbsUpToTheRootFolder() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.playlist_menu_add);
		choose((chooser, list) -> {
			// Each click on row 0 climbs one level until the title reads "/". The bound of 30
			// steps keeps a chooser that never reaches the root from looping forever.
			for (int i = 0; i < 30 && !"/".equals(String.valueOf(chooser.getTitle())); i++) {
				list = (ListView) chooser.findViewById(R.id.file_chooser_lv);
				list.getOnItemClickListener().onItemClick(list, null, 0, 0); // the parent row
			}
			assertEquals("/", chooser.getTitle());
			// the root has no parent row: its first row is one of its folders
			list = (ListView) chooser.findViewById(R.id.file_chooser_lv);
			View first = list.getAdapter().getView(0, null, list);
			assertFalse("..".equals(((TextView) first.findViewById(R.id.file_chooser_item_label)).getText().toString()));
			// Pressing add with nothing ticked must still finish the chooser, which choose
			// asserts.
			chooser.findViewById(R.id.file_chooser_popup_button_add).performClick();
		});
	}

	/** Loads Music (sub/c, a, b) as the playlist through the menu's Add and the folder's play button. */
	private Playlist loadMusic() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.playlist_menu_add);
		choose((chooser, list) -> rowButton(row(list, "Music"), 1).performClick());
		Playlist songs = activity.player.getPlaylist();
		Songs.awaitTags(songs);
		return songs;
	}

	@Test
	public void tickedFilesAreAddedAfterTheSongsAlreadyThere() throws Exception {
		Playlist songs = loadMusic();
		shadowOf(activity).clickMenuItem(R.id.playlist_menu_add);
		choose((chooser, list) -> {
			// Clicking the Music row opens that folder, and the list is fetched again before its
			// rows are read.
			list.getOnItemClickListener().onItemClick(list, null, index(list, "Music"), 0);
			ListView inMusic = (ListView) chooser.findViewById(R.id.file_chooser_lv);
			((CheckBox) rowButton(row(inMusic, "b.wav"), 0)).performClick();
			assertEquals(View.VISIBLE, chooser.findViewById(R.id.file_chooser_popup).getVisibility());
			chooser.findViewById(R.id.file_chooser_popup_button_add).performClick();
		});
		Songs.awaitTags(songs);
		// The ticked b.wav is appended as the fourth song after sub/c, a and b. The current song
		// stays at index 0 and does not jump to the added one.
		assertEquals(4, songs.getSongCount());
		assertEquals("Beta", songs.songs.get(3).getName());
		assertEquals(0, songs.getCurrentSongIdx());
	}

	@Test
	public void theControlsMoveThroughTheSongsAndTheScreenFollows() throws Exception {
		Playlist songs = loadMusic();
		activity.findViewById(R.id.player_next_button).performClick();
		assertEquals(1, songs.getCurrentSongIdx());
		assertTrue(activity.player.isPlaying());
		android.app.Notification shown = shadowOf(
				(android.app.NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		// Next moves to index 1, which is a.wav, so the notification text reads Alpha.
		assertEquals("Alpha", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

		// The looper advance plays past 1 s of the 2-second song. The real sleep gives the
		// service's report time to be posted, and idle delivers it, so the bar's position is at
		// least 1000 and its max is 2000.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1200));
		Thread.sleep(700); // the service reports the position every 500 ms
		PlayerHost.idle();
		assertTrue(activity.songProgressBar.position >= 1000);
		assertEquals(2000, activity.songProgressBar.max);
		final java.util.List<String> drawn = new java.util.ArrayList<String>();
		// The Canvas only records the texts it is asked to draw. The bar's second drawn text is
		// expected to be the total length, 2000 ms shown as 00:02.
		activity.songProgressBar.onDraw(new android.graphics.Canvas() {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				drawn.add(text);
			}
		});
		assertEquals("00:02", drawn.get(1));

		activity.findViewById(R.id.player_backward_button).performClick();
		assertEquals(0, songs.getCurrentSongIdx());
		activity.findViewById(R.id.player_play_button).performClick();
		// Play toggles. At index 0 while playing, the first click pauses and the row's icon turns
		// into the pause icon; the second click resumes.
		assertFalse(activity.player.isPlaying());
		PlayerHost.idle();
		ListView playlist = (ListView) activity.findViewById(R.id.playlist_lv);
		android.widget.ImageView icon = (android.widget.ImageView) playlist.getAdapter().getView(0, null, playlist)
				.findViewById(R.id.playlist_item_icon);
		assertEquals(R.drawable.pause_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.player_play_button).performClick();
		assertTrue(activity.player.isPlaying());
		activity.findViewById(R.id.player_stop_button).performClick();
		assertFalse(activity.player.isPlaying());
		assertTrue(activity.player.isStoped());
	}

	@Test
	public void aSongThatEndsIsFollowedByTheNext() throws Exception {
		Playlist songs = loadMusic();
		// 2.1 s of looper time passes the end of the 2-second first song, so completion moves to
		// index 1 and playback goes on.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
		assertEquals(1, songs.getCurrentSongIdx());
		assertTrue(activity.player.isPlaying());
	}

	@Test
	public void theDrawerPlaysATappedRowDeletesAndClearsAndBackClosesItBeforeLeaving() throws Exception {
		Playlist songs = loadMusic();
		ListView playlist = (ListView) activity.findViewById(R.id.playlist_lv);
		activity.findViewById(R.id.player_playlist_btn).performClick();
		// The drawer opens with an animation, and one second of looper time lets it finish before
		// isOpened is checked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(activity.playlistSd.isOpened());

		// Tapping a row that is not current plays it. Tapping the current, playing row again
		// pauses it and shows the pause icon on that row.
		activity.onItemClick(playlist, playlist.getAdapter().getView(2, null, playlist), 2, 2);
		assertEquals(2, songs.getCurrentSongIdx());
		assertTrue(activity.player.isPlaying());
		View playing = playlist.getAdapter().getView(2, null, playlist);
		activity.onItemClick(playlist, playing, 2, 2);
		assertFalse(activity.player.isPlaying());
		android.widget.ImageView icon = (android.widget.ImageView) playing.findViewById(R.id.playlist_item_icon);
		assertEquals(R.drawable.pause_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The delete item goes straight to onMenuItemSelected with a menu info at position 0. That
		// removes the first song (sub/c) and makes Alpha the first.
		final android.widget.AdapterView.AdapterContextMenuInfo info =
				new android.widget.AdapterView.AdapterContextMenuInfo(playing, 0, 0);
		activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU,
				new org.robolectric.fakes.RoboMenuItem(R.id.playlist_cm_delete) {
					@Override
					public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
						return info;
					}
				});
		assertEquals(2, songs.getSongCount());
		assertEquals("Alpha", songs.songs.get(0).getName());
		shadowOf(activity).clickMenuItem(R.id.playlist_menu_clear_all);
		assertTrue(songs.isEmpty());

		android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK);
		// The first back only closes the open drawer; the second back finishes the activity.
		activity.dispatchKeyEvent(back);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertFalse(activity.playlistSd.isOpened());
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		assertTrue(activity.isFinishing());
		player.pause().stop().destroy();
		// Once the activity is destroyed, the service must hold no registered callbacks, so the
		// activity has to unregister its own on the way down.
		android.os.RemoteCallbackList<?> clients = ReflectionHelpers.getField(PlayerHost.service(), "m_callbacks");
		assertEquals(0, clients.getRegisteredCallbackCount());
	}

	@Test
	public void thePlayModeIsPickedFromTheActionBarPopupAndKeptForTheNextStart() throws Exception {
		Playlist songs = loadMusic();
		// The play-mode item is the last child of the bar that holds the title view. The popup's
		// children are indexed by play-mode constant, so child PLAY_MODE_RANDOM selects random
		// mode.
		View modeItem = activity.getGDActionBar().findViewById(R.id.gd_action_bar_title);
		ViewGroup bar = (ViewGroup) modeItem.getParent();
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(Playlist.PLAY_MODE_RANDOM).performClick();
		assertFalse(popup.isShowing());
		assertEquals(Playlist.PLAY_MODE_RANDOM, songs.mode);

		// A fresh start reads random mode back, so the choice is saved beyond this activity.
		PlayerActivity next = PlayerHost.start(new Intent(Intent.ACTION_MAIN)).get();
		assertEquals(Playlist.PLAY_MODE_RANDOM, next.playmode);
	}

	@Test
	public void quitStopsPlaybackAndLeaves() throws Exception {
		loadMusic();
		PlayerService service = PlayerHost.service();
		shadowOf(activity).clickMenuItem(R.id.player_menu_quit);
		assertFalse(service.isPlaying());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePlaylistAndCurrentSongSurviveARestartOfTheService() throws Exception {
		loadMusic();
		activity.findViewById(R.id.player_next_button).performClick();
		shadowOf(activity).clickMenuItem(R.id.player_menu_quit);
		PlayerHost.idle();
		// Quitting lets the service go, so none is bound. The next start must rebuild the three
		// songs and current index 1 (Alpha) from what was saved.
		assertEquals(null, PlayerHost.service());

		activity = PlayerHost.start(new Intent(Intent.ACTION_MAIN)).get();
		Playlist restored = activity.player.getPlaylist();
		assertEquals(3, restored.getSongCount());
		assertEquals(1, restored.getCurrentSongIdx());
		assertEquals("Alpha", restored.getCurrentSong().getName());
	}

	@Test
	public void anAudioFileOpenedFromAnotherAppAsksAddOrNewThenPlays() throws Exception {
		loadMusic();
		shadowOf(activity).clickMenuItem(R.id.player_menu_quit);
		PlayerHost.idle();
		File opened = new File(music, "a.wav");
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(opened));
		// The VIEW intent for a.wav makes the player ask whether to add or start new. The positive
		// button adds, so there are four songs and a.wav is the current, playing one.
		ActivityController<PlayerActivity> controller = PlayerHost.start(view);
		activity = controller.get();
		android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // Add
		PlayerHost.idle();
		Playlist songs = activity.player.getPlaylist();
		assertEquals(4, songs.getSongCount());
		assertEquals(opened.getAbsolutePath(), songs.getCurrentSong().getPath());
		assertTrue(activity.player.isPlaying());

		// back from another skin, the file is not offered again
		Skin.setCurrentSkin("Redbird");
		try {
			// Pausing and resuming under another skin must neither show the question again nor add
			// a song. The finally puts the Simple light skin back even if this throws.
			controller.pause().resume();
			PlayerHost.idle();
		} finally {
			Skin.setCurrentSkin("Simple light");
		}
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		assertEquals(4, songs.getSongCount());

		// a link that is no file adds nothing
		shadowOf(activity).clickMenuItem(R.id.player_menu_quit);
		PlayerHost.idle();
		activity = PlayerHost.start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("content://media/audio/1"))).get();
		ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerHost.idle();
		assertEquals(4, activity.player.getPlaylist().getSongCount());
	}

	@Test
	public void mediaKeysAHeadsetUnplugAndACallActOnPlayback() throws Exception {
		Playlist songs = loadMusic();
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_NEXT)));
		// The broadcasts reach MediaButtonReceiver, but the intents it starts are only queued;
		// deliverStartedServices hands them to the running service.
		PlayerHost.deliverStartedServices();
		assertEquals(1, songs.getCurrentSongIdx());

		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		PlayerHost.deliverStartedServices();
		assertFalse(activity.player.isPlaying());

		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
		PlayerHost.deliverStartedServices();
		assertTrue(activity.player.isPlaying());

		org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf(
				(android.telephony.TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE));
		// Ringing pauses and going back to idle resumes; each change is seen once idle has run the
		// call-state callback.
		phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
		PlayerHost.idle();
		assertFalse(activity.player.isPlaying());
		phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
		PlayerHost.idle();
		assertTrue(activity.player.isPlaying());

		// once the service is gone, a call no longer reaches its released player, which would throw
		PlayerService service = PlayerHost.service();
		shadowOf(activity).clickMenuItem(R.id.player_menu_quit);
		PlayerHost.idle();
		// The player is read from the service taken before quitting. With EMULATE set, the ringing
		// below needs no assertion, because a throw fails the test.
		shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(service, "player"))
				.setInvalidStateBehavior(org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		phone.setCallState(android.telephony.TelephonyManager.CALL_STATE_RINGING);
	}
}
