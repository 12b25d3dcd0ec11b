/*
 * Exercises the like-it sharing flow under Robolectric. setUp points HTTP at the local server from
 * Web.start, gives FacebookActivity a new Facebook object, adds one tagged WAV to the playlist and
 * waits for its tags. openForm taps the player's like-it button, picks the single popup entry and
 * builds the FacebookActivity from the intent the player started; tests then check the filled-in
 * message, the video gallery fed by the server, the text logged under the Facebook tag for each
 * post, the error and no-network dialogs, and the Redbird skin's share action. Background loading
 * is awaited by loops of up to 200 times 25 ms that also run the main looper.
 */
package com.brarivo.blackbird.musicPlayer.plugins.likeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.PlayerActivity;
import com.brarivo.blackbird.musicPlayer.PlayerHost;
import com.brarivo.blackbird.musicPlayer.Playlist;
import com.brarivo.blackbird.musicPlayer.Songs;
import com.brarivo.blackbird.musicPlayer.Web;
import com.brarivo.blackbird.musicPlayer.plugins.Plugin;

import com.facebook.android.Facebook;

import eu.brarivo.ui.Skin;

import greendroid.widget.ActionBar;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import webstandin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class LikeItTest {
	ActivityController<PlayerActivity> player;
	WebStandIn web;
	File song;

	@Before
	public void setUp() throws Exception {
		web = Web.start();
		// A new object per test replaces the static one, so no session from an earlier test
		// remains.
		FacebookActivity.facebook = new Facebook(FacebookActivity.FB_APP_ID);
		song = Songs.wav(Songs.folder("Like"), "alpha.wav", "Alpha", "Ann", "First", 2);
		player = PlayerHost.start(new Intent(Intent.ACTION_MAIN));
		Web.wifi(player.get(), true);
		Playlist playlist = player.get().getPlaylist();
		playlist.addFiles(new String[] { song.getPath() });
		Songs.awaitTags(playlist);
	}

	@After
	public void tearDown() throws Exception {
		PlayerHost.stopPlayback();
		web.stop();
	}

	/** Like it → Facebook from the player: the form it opens. */
	private FacebookActivity openForm() {
		player.get().findViewById(R.id.player_likeit_btn).performClick();
		PopupWindow popup = shadowOf(player.get().getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		// Exactly one entry is expected; its click records the intent that starts the form.
		assertEquals(1, items.getChildCount());
		items.getChildAt(0).performClick();
		Intent started = shadowOf(player.get()).getNextStartedActivity();
		FacebookActivity form = Robolectric.buildActivity(FacebookActivity.class, started).setup().get();
		Web.wifi(form, true);
		return form;
	}

	private static void awaitVideos(FacebookActivity form) throws InterruptedException {
		// Returns after 5 s without failing; the assertions that follow catch a timeout.
		for (int i = 0; i < 200 && form.findViewById(R.id.like_it_form_progressBar).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(25);
			PlayerHost.idle();
		}
	}

	@Test
	public void theFormPostsILikeTheSongWithTheChosenVideoThroughTheSignIn() throws Exception {
		FacebookActivity form = openForm();
		String message = ((EditText) form.findViewById(R.id.like_it_form_message_text)).getText().toString();
		assertEquals("I like Alpha-Ann-First", message);
		awaitVideos(form);
		Gallery gallery = (Gallery) form.findViewById(R.id.like_it_form_gallery);
		// The server offers two videos for this song; the first thumbnail is awaited and must be
		// 120 px wide.
		assertEquals(2, gallery.getAdapter().getCount());
		ImageView thumb = (ImageView) gallery.getAdapter().getView(0, null, gallery);
		for (int i = 0; i < 200 && thumb.getDrawable() == null; i++) {
			Thread.sleep(25);
			PlayerHost.idle();
		}
		assertEquals(120, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		((CheckBox) form.findViewById(R.id.like_it_form_append_yt_link)).setChecked(true);
		// With the link box ticked and the second video chosen, the logged post must carry that
		// video's link.
		gallery.setSelection(1);
		form.findViewById(R.id.like_it_form_send).performClick();
		assertTrue(form.isFinishing());
		assertTrue(FacebookActivity.facebook.isSessionValid());
		String posted = ShadowLog.getLogsForTag("Facebook").get(0).msg;
		assertEquals("POST me/feed message=I like Alpha-Ann-First link=http://youtu.be/ann0alpha2", posted);

		// a song without videos: the ticked link is left out
		Playlist playlist = player.get().getPlaylist();
		playlist.addFiles(new String[] { Songs.wav(Songs.folder("Like"), "gamma.wav", "Gamma", "Cid", "Third", 2).getPath() });
		Songs.awaitTags(playlist);
		// Makes Gamma current, so the new form is about Gamma.
		playlist.moveTo(1);
		form = openForm();
		awaitVideos(form);
		((CheckBox) form.findViewById(R.id.like_it_form_append_yt_link)).setChecked(true);
		form.findViewById(R.id.like_it_form_send).performClick();
		assertTrue(form.isFinishing());
		// The second post is the second log entry under the Facebook tag.
		assertEquals("POST me/feed message=I like Gamma-Cid-Third link=null", ShadowLog.getLogsForTag("Facebook").get(1).msg);
	}

	@Test
	public void aRefusedPostShowsTheErrorDialog() throws Exception {
		FacebookActivity form = openForm();
		// A first send succeeds and closes the form.
		form.findViewById(R.id.like_it_form_send).performClick();
		assertTrue(form.isFinishing());
		// the saved token is lost while the session stays: the post goes out without one
		((Plugin) Plugin.getPlugin(LikeItPlugin.class)).saveValueToSettings("FB_TOKEN", "");
		form = openForm();
		form.findViewById(R.id.like_it_form_send).performClick();
		// The form stays open until the dialog's OK is pressed, and closes after it.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.plugin_like_it_post_error), shadowOf(error).getMessage().toString());
		assertFalse(form.isFinishing());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PlayerHost.idle();
		assertTrue(form.isFinishing());
	}

	@Test
	public void withoutNetworkTheFormSaysSoAndCloses() throws Exception {
		Web.wifi(player.get(), false);
		player.get().findViewById(R.id.player_likeit_btn).performClick();
		((ViewGroup) shadowOf(player.get().getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0)
				.performClick();
		Intent started = shadowOf(player.get()).getNextStartedActivity();
		ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, started);
		// Wi-Fi is turned off on the form's own context before setup, so the form already sees no
		// network when it starts.
		Web.wifi(controller.get(), false);
		FacebookActivity form = controller.setup().get();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.no_network), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PlayerHost.idle();
		assertTrue(form.isFinishing());
	}

	@Test
	public void redbirdsShareListsTheAppsThatTakeAudioAndSendsTheSongFile() throws Exception {
		// The only app taking audio sends, so the share popup must list just this one, labelled
		// Mail.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "org.example.mail";
		app.activityInfo.name = "org.example.mail.Compose";
		app.nonLocalizedLabel = "Mail";
		shadowOf(player.get().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("audio/*"), app);
		try {
			Skin.setCurrentSkin("Redbird");
			// Pausing and resuming rebuilds the player in Redbird; idle runs the posted work.
			player.pause().resume();
			PlayerHost.idle();
			ActionBar bar = player.get().getGDActionBar();
			// home, title, then the plugins' items in registration order: Share first
			ImageView share = (ImageView) bar.getChildAt(2);
			// The share item must use the platform's share icon.
			assertEquals(android.R.drawable.ic_menu_share, shadowOf(share.getDrawable()).getCreatedFromResId());
			share.performClick();
			ViewGroup items = (ViewGroup) shadowOf(player.get().getApplication()).getLatestPopupWindow().getContentView();
			assertEquals(1, items.getChildCount());
			// The label is the second child of each popup row.
			assertEquals("Mail", ((TextView) ((ViewGroup) items.getChildAt(0)).getChildAt(1)).getText().toString());
			items.getChildAt(0).performClick();
			Intent sent = shadowOf(player.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
			// The sent stream is a file URI of the song's absolute path.
			assertEquals(Uri.parse("file://" + song.getAbsolutePath()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		} finally {
			// Puts the skin back for later tests even after a failure.
			Skin.setCurrentSkin("Simple light");
		}
	}
}
