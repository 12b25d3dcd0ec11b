/*
 * Checks the settings screen and plugin settings under Robolectric. Most tests open
 * SettingsActivity from the player's menu, find rows by label text, tap them, then check the
 * stored value both directly and after a new PlayerHost.start reads settings back. Plugin state is
 * static (Plugin.plugins, Plugin.disablePlugins, Plugin.useMobileConnection, the LastFM plugin's
 * enable flag, the current skin), so tests set a value by hand, restart the player to see it
 * overwritten from settings, and restore it at the end or in a finally block. RowsPlugin is a
 * minimal plugin with one settings row of each stored type and a prerequisite result chosen per
 * instance.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.InputType;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.PlayerActivity;
import com.brarivo.blackbird.musicPlayer.PlayerHost;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.settings.SettingsActivity;
import com.brarivo.blackbird.musicPlayer.settings.SettingsAdapter;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;
import com.brarivo.blackbird.ui.FeedbackActivity;

import eu.brarivo.ui.Skin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set by openSettings or by the test itself; the skin test uses it to pause and resume the
	 * player.
	 */
	ActivityController<PlayerActivity> player;

	@After
	public void tearDown() throws Exception {
		PlayerHost.stopPlayback();
	}

	/** Opens Settings from the player's menu. */
	private SettingsActivity openSettings() {
		// Settings are reached only through the player's menu, so the player starts first; the
		// intent it records is then built into a real SettingsActivity.
		player = PlayerHost.start(new Intent(Intent.ACTION_MAIN));
		shadowOf(player.get()).clickMenuItem(R.id.player_menu_settings);
		Intent started = shadowOf(player.get()).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
	}

	/**
	 * Builds each row afresh with getView(i, null, list), not the rows on screen; their listeners
	 * still act. Returns null when no label matches, which the tests use to prove a row is absent.
	 */
	private static View row(SettingsActivity settings, int title) {
		ListView list = (ListView) settings.findViewById(R.id.settings_list);
		String name = settings.getString(title);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.settings_item_label)).getText().toString().equals(name)) {
				return row;
			}
		}
		return null;
	}

	private static CheckBox box(View row) {
		// The first child of the button container is the checkbox for bool rows; a password row
		// holds an EditText there instead.
		return (CheckBox) ((LinearLayout) row.findViewById(R.id.settings_item_button_container)).getChildAt(0);
	}

	@Test
	public void theMobileConnectionBoxIsKeptAcrossARestartAndContactUsOpensTheFeedbackForm() throws Exception {
		SettingsActivity settings = openSettings();
		assertNotNull(row(settings, R.string.global_main_settings));
		CheckBox mobile = box(row(settings, R.string.global_use_mobile_connection));
		// The mobile connection box starts ticked; one click must turn the plugin setting off.
		assertTrue(mobile.isChecked());
		mobile.performClick();
		assertFalse(Plugin.isAvailableMobileConnection());

		// The static flag is set back by hand, so only a reload from saved settings can make it
		// false again after the restart.
		Plugin.useMobileConnection = true;
		PlayerHost.start(new Intent(Intent.ACTION_MAIN));
		assertFalse(Plugin.isAvailableMobileConnection());

		// Clicking the row's main container, not the row itself, opens the feedback form.
		row(settings, R.string.plugin_contact_us).findViewById(R.id.settings_item_main_container).performClick();
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lastFmRowsFollowTheScrobblerAppAndItsEnableBoxIsKept() throws Exception {
		SettingsActivity settings = openSettings();
		assertNotNull(row(settings, R.string.plugin_lastfm_install));
		// Without the scrobbler app installed only the install row shows, and no enable row.
		assertNull(row(settings, R.string.plugin_lastfm_enable));

		PackageInfo scrobbler = new PackageInfo();
		scrobbler.packageName = "com.adam.aslfms";
		scrobbler.applicationInfo = new android.content.pm.ApplicationInfo();
		scrobbler.applicationInfo.packageName = scrobbler.packageName;
		// Registers an app under that package name, with an icon, in Robolectric's package
		// manager.
		shadowOf(settings.getPackageManager()).installPackage(scrobbler);
		shadowOf(settings.getPackageManager()).setApplicationIcon(scrobbler.packageName,
				new android.graphics.drawable.ColorDrawable());
		// A new settings activity is built so its list is made after the package is installed.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNull(row(settings, R.string.plugin_lastfm_install));
		assertNotNull(row(settings, R.string.plugin_lastfm_set));
		// The enable box starts ticked, so one click must clear lastFm.enable.
		box(row(settings, R.string.plugin_lastfm_enable)).performClick();
		LastFMPlugin lastFm = (LastFMPlugin) Plugin.getPlugin(LastFMPlugin.class);
		assertFalse(lastFm.enable);

		lastFm.enable = true;
		PlayerHost.start(new Intent(Intent.ACTION_MAIN));
		assertFalse(lastFm.enable);
		// Restores the static flag for later tests.
		lastFm.enable = true;
	}

	@Test
	public void choosingRedbirdRebuildsThePlayerInIt() throws Exception {
		SettingsActivity settings = openSettings();
		try {
			// The skins row opens a list dialog; Redbird is found by name, so the order of skins
			// does not matter.
			row(settings, R.string.plugin_skins_title).findViewById(R.id.settings_item_main_container).performClick();
			AlertDialog skins = ShadowAlertDialog.getLatestAlertDialog();
			List<CharSequence> names = java.util.Arrays.asList(shadowOf(skins).getItems());
			shadowOf(skins).clickOnItem(names.indexOf("Redbird"));
			// Pausing and resuming rebuilds the player in the new skin; idle runs the posted work.
			player.pause().resume();
			PlayerHost.idle();
			PlayerActivity activity = player.get();
			assertNull(activity.findViewById(R.id.player_playlist_btn));
			View handle = activity.findViewById(R.id.player_playlist_handle_btn);
			int[] at = new int[2];
			handle.getLocationInWindow(at);
			View window = activity.getWindow().getDecorView();
			// The handle's centre in window coordinates; the touch goes through the decor view
			// like a real tap, and one second of looper time lets the drawer finish opening.
			float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
			window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(((SlidingDrawer) activity.findViewById(R.id.playlist_sd)).isOpened());
			assertTrue(activity.findViewById(R.id.playlist_lv).isShown());
			assertNotNull(activity.findViewById(R.id.player_play_button));
			// The chosen skin is saved under the key formed from the skins title's resource id as
			// text.
			assertEquals("Redbird", ((SkinsPlugin) Plugin.getPlugin(SkinsPlugin.class))
					.loadValueFromSettings("" + R.string.plugin_skins_title, ""));
		} finally {
			// Puts the skin back so later tests draw in Simple light even after a failure.
			Skin.setCurrentSkin("Simple light");
		}
	}

	@Test
	public void songStartAndEndAreBroadcastToTheScrobblersOnlyWhileEnabled() throws Exception {
		player = PlayerHost.start(new Intent(Intent.ACTION_MAIN));
		LastFMPlugin lastFm = (LastFMPlugin) Plugin.getPlugin(LastFMPlugin.class);
		Song song = player.get().getPlaylist().getCurrentSong();
		// A start and a finish must produce four broadcasts in this order: meta changed, state 0,
		// playback complete, state 3.
		Plugin.onPlayerStatic(Plugin.START_PLAY, song);
		Plugin.onPlayerStatic(Plugin.FINISH_PLAY, song);
		List<Intent> sent = shadowOf(player.get().getApplication()).getBroadcastIntents();
		assertEquals("fm.last.android.metachanged", sent.get(0).getAction());
		assertEquals(0, sent.get(1).getIntExtra("state", -1));
		assertEquals("fm.last.android.playbackcomplete", sent.get(2).getAction());
		assertEquals(3, sent.get(3).getIntExtra("state", -1));

		// Disabled, a start sends nothing, so the count stays 4; the flag is restored before the
		// assertion so a failure leaves it on.
		lastFm.enable = false;
		Plugin.onPlayerStatic(Plugin.START_PLAY, song);
		lastFm.enable = true;
		assertEquals(4, shadowOf(player.get().getApplication()).getBroadcastIntents().size());
	}

	/** A plugin with one settings row of each stored type, and a prerequisite it may lack. */
	static class RowsPlugin extends Plugin {
		/**
		 * One "id=value" string per setSettingsPrivate call, in call order.
		 */
		ArrayList<Object> applied = new ArrayList<Object>();
		/**
		 * Returned as the prerequisite result: 0 for fulfilled, otherwise a string resource id,
		 * which later shows as the value of the plugin's disable row.
		 */
		int missing;

		RowsPlugin(int missing) {
			this.missing = missing;
		}

		@Override
		public void createSettingsItem(ArrayList<SettingsItem> itms) {
			// The header row (id 0) never reaches setSettingsPrivate, as the expected lists start
			// at 1.
			itms.add(new SettingsItem(this, 0, SettingsItem.TYPE_HEADER, "header", null));
			itms.add(new SettingsItem(this, 1, SettingsItem.TYPE_BOOL, "bool", true));
			itms.add(new SettingsItem(this, 2, SettingsItem.TYPE_FLOAT, "float", 0f));
			itms.add(new SettingsItem(this, 3, SettingsItem.TYPE_INT, "int", 0));
			itms.add(new SettingsItem(this, 4, SettingsItem.TYPE_STRING, "string", ""));
			itms.add(new SettingsItem(this, 12, SettingsItem.TYPE_COMBOBOX, "combo", new String[] { "a", "b" }));
			// The result row has id 11 and no default; it loads as empty text, as the expected
			// "11=" shows.
			itms.add(SettingsItem.intentItemResult(this, 11, "result", new Intent(), "extra", 4, null));
		}

		@Override
		protected void setSettingsPrivate(int id, Object obj) {
			applied.add(id + "=" + obj);
		}

		@Override
		protected int arePrerequisitesFulfilled() {
			return missing;
		}

		@Override
		public int getTitle() {
			return R.string.plugin_lyrics_title;
		}

		@Override
		public int getIcon() {
			return 0;
		}

		@Override
		public boolean integrateToActionBar() {
			return false;
		}

		@Override
		public void perform(View v, Activity context) {
		}

		@Override
		public void onPlayer(int action, Song s) {
		}
	}

	@Test
	public void anActionRowHandsTheTappedRowToItsPluginAndAPasswordRowTakesText() throws Exception {
		PlayerActivity activity = PlayerHost.start(new Intent(Intent.ACTION_MAIN)).get();
		final ArrayList<View> tapped = new ArrayList<View>();
		// The anonymous subclass records the view its perform receives.
		RowsPlugin plugin = new RowsPlugin(0) {
			@Override
			public void perform(View v, Activity context) {
				tapped.add(v);
			}
		};
		// Set by hand because this plugin does not pass through initPlugins.
		plugin.context = activity;
		ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
		items.add(new SettingsItem(plugin, 0, SettingsItem.TYPE_ACTION, "action", null));
		items.add(new SettingsItem(plugin, 5, SettingsItem.TYPE_PASSWORD, "password", ""));
		SettingsAdapter adapter = new SettingsAdapter(activity, items);
		ListView list = new ListView(activity);
		// A tap on the action row's main container must call perform with a view.
		adapter.getView(0, null, list).findViewById(R.id.settings_item_main_container).performClick();
		assertNotNull(tapped.get(0));
		EditText password = (EditText) ((LinearLayout) adapter.getView(1, null, list)
				.findViewById(R.id.settings_item_button_container)).getChildAt(0);
		// The password row's field combines the text class with the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}

	@Test
	public void eachSettingsTypeIsSavedAndLoadedBackAndADisabledPluginGetsItsRow() throws Exception {
		PlayerActivity activity = PlayerHost.start(new Intent(Intent.ACTION_MAIN)).get();
		RowsPlugin rows = new RowsPlugin(0);
		RowsPlugin lacking = new RowsPlugin(R.string.plugin_equaliser_no_support);
		// Both go into the static list; the finally block removes rows and clears disablePlugins,
		// where lacking ends up.
		Plugin.plugins.add(rows);
		Plugin.plugins.add(lacking);
		try {
			Plugin.initPlugins(activity);
			// The first init applies defaults in row order, skipping the header; the combo and
			// result rows start empty.
			assertEquals("[1=true, 2=0.0, 3=0, 4=, 12=, 11=]", rows.applied.toString());
			ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
			rows.createSettingsItem(items);
			// Indexed like the rows; the loop starts at 1 because row 0 is the header and stores
			// nothing.
			Object[] values = { null, false, 2.5f, 7, "text", "b", "result" };
			for (int i = 1; i < items.size(); i++) {
				rows.setSettings(items.get(i), values[i]);
			}
			rows.applied.clear();
			Plugin.plugins.remove(lacking);
			Plugin.initPlugins(activity);
			// The second init reads the saved values back, e.g. the float saved as 2.5 is applied
			// as 2.5.
			assertEquals("[1=false, 2=2.5, 3=7, 4=text, 12=b, 11=result]", rows.applied.toString());

			assertFalse(Plugin.plugins.contains(lacking));
			// The disabled plugin's rows end the list: a header, then a disable row whose value is
			// the resource id lacking returned.
			ArrayList<SettingsItem> all = Plugin.createSettingItems(activity);
			SettingsItem last = all.get(all.size() - 1);
			assertEquals(SettingsItem.TYPE_DISABLE, last.getType());
			assertEquals(R.string.plugin_equaliser_no_support, last.getValue());
			assertEquals(SettingsItem.TYPE_HEADER, all.get(all.size() - 2).getType());
		} finally {
			Plugin.plugins.remove(rows);
			Plugin.disablePlugins.clear();
		}
	}
}
