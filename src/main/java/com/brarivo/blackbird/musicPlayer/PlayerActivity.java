/*
 * Runs the player screen. onCreate prepares the window and sets rebuildUI. onResume builds every
 * view from the current skin and binds PlayerService, whose IPlayerService binder then drives
 * play, pause, seek and playlist edits. The service reports back through the mCallbacs stub, which
 * only posts Messages to handler so that views change on the activity's thread. The views must
 * exist before uiInitAfterPlayerServiceConnected runs, because that method writes to them. The
 * static block registers the two skins, whose property maps are keyed by the property ids declared
 * here.
 */
package com.brarivo.blackbird.musicPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.fileChooser.FileChooserActivity;
import com.brarivo.blackbird.musicPlayer.plugins.LyricsPlugin;
import com.brarivo.blackbird.musicPlayer.plugins.Plugin;
import com.brarivo.blackbird.musicPlayer.plugins.PluginPagedViewAdapter;
import com.brarivo.blackbird.musicPlayer.plugins.PluginWithGalleryView;
import com.brarivo.blackbird.musicPlayer.plugins.SongInfoPlugin;
import com.brarivo.blackbird.musicPlayer.plugins.likeit.FacebookActivity;
import com.brarivo.blackbird.musicPlayer.plugins.likeit.LikeItPlugin;
import com.brarivo.blackbird.musicPlayer.settings.SettingsActivity;
import com.brarivo.blackbird.ui.VerticalSeekBar;
import com.brarivo.blackbird.util.DropDownAnimation;

import eu.brarivo.ui.Skin;
import eu.brarivo.util.Log;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.NormalActionBarItem;
import greendroid.widget.PageIndicator;
import greendroid.widget.PagedView;
import greendroid.widget.QuickActionWidget;

import java.util.HashMap;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Implements the playlist list's click and long-click listeners, the drawer listeners that keep
 * playlistState, and the skin listener that marks the UI for rebuilding.
 */
public class PlayerActivity extends GDActivity implements AdapterView.OnItemClickListener,
		SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, AdapterView.OnItemLongClickListener,
		Skin.OnSkinChangeListener {
	static final String TAG = "PlayerActivity";
	LinearLayout mainContainer = null;
	LinearLayout controlContainer = null;
	ImageView playGlow = null;

	PageIndicator pageIndicator;
	PagedView pagedView;

	// Settings
	static final String SETTINGS = "Player_settings";
	/**
	 * Preference key in the SETTINGS file under which the chosen play mode is stored.
	 * uiInitAfterPlayerServiceConnected reads it and setPlayMode writes it.
	 */
	static final String SETTINGS_KEY_PLAY_MODE = "play_mode";

	/**
	 * Item id given to addActionBarItem; onHandleActionBarItemClick matches it to open the
	 * play-mode popup.
	 */
	static final int ACTIONBAR_ITEM_PLAYMODE = 983214;
	/**
	 * Passed to showDialog. onCreateDialog ignores the id and always builds the add-or-new dialog.
	 */
	static final int ADD_OR_NEW_PLS_DIALOG = 1;

	// Control buttons
	ImageButton prevButton;
	ImageButton nextButton;
	ImageButton playButton;
	ImageButton stopButton;
	ImageButton pauseButton;
	ImageButton playlistButton;

	/**
	 * Created again on every click of the play-mode item; each of its entries dismisses it after
	 * setting the mode.
	 */
	QuickAction playmodeQuickAction;

	SlidingDrawer playlistSd;

	// Playlist window
	ListView playListView;
	PlayListAdapter adapter;

	ImageButton playlistHandle;
	/**
	 * Created once the service is connected. HANDLE_CHANGE_PLAYLIST updates its percent from the
	 * playlist's progress.
	 */
	PlaylistprogressBarDrawable playlistHandleDrawable;

	PluginPagedViewAdapter pagedAdapter;

	/**
	 * Null when the skin layout has no amplitude view. The handler then skips every alpha change.
	 */
	ImageView amplitudeControl = null;

	// Skin property IDs
	private static final int ACTIONBAR_BCK = 654654;
	/**
	 * The ids from here down are keys in the property maps built in the static block. They are
	 * read through skin.getProperties with a fallback value.
	 */
	private static final int ACTIONBAR_TITLE_COLOR = 65464;
	private static final int CONTROL_PLAY_DRAW = 4565464;
	private static final int CONTROL_PAUSE_DRAW = 45697864;

	/**
	 * If it is not 0, the playlist handle is hidden
	 */
	private static final int HIDE_PLAYLIST_HANDLE = 41236864;

	/**
	 * 0 OR 1
	 */
	private static final int ENABLE_PLUGIN_INTEGRATE_TO_AB = 864;
	/**
	 * A value of 0 leaves the page indicator with its own dot drawable.
	 */
	private static final int PAGE_INDICATOR_DRAWABLE = 864694;

	// Player
	IPlayerService player = null;
	/**
	 * Written on a binder thread by startPlay and read on the UI thread by showCurrentSongInfo.
	 */
	Song currentSong = null;
	/**
	 * The launch intent's data URI, kept so the dialog buttons can hand it to registerService.
	 */
	Uri song_uri;
	/**
	 * Only the first rebuild looks at the launch intent. Later rebuilds bind without data.
	 */
	boolean firstRun = true;

	ProgressBar songProgressBar;

	private ActionBarItem playmodeIconAction = null;
	/**
	 * Index into Playlist.PLAY_MODE_ICON_RES. setPlayMode replaces any index past the end of that
	 * array with PLAY_MODE_NORMAL.
	 */
	int playmode = Playlist.PLAY_MODE_NORMAL;

	/**
	 * Listen on player start
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the AIDL proxy before any UI code uses player.
			player = IPlayerService.Stub.asInterface(service);
			uiInitAfterPlayerServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Takes the callback off the service before the reference is dropped.
			try {
				player.unregisterCallback(mCallbacs);
			} catch (RemoteException e) {
				Log.e(TAG, "Error", e);
			}
			player = null;
		}
	};

	/**
	 * Init UI-elements after player is connected (service)
	 */
	private void uiInitAfterPlayerServiceConnected() {
		// Needs playButton, playListView, playlistHandle and songProgressBar from onResume, and
		// playmodeIconAction from onCreate. A RemoteException at any step skips every step after
		// it.
		try {
			// Reads the current song before the callback is registered, so the title is shown
			// before the first startPlay arrives.
			currentSong = player.getPlaylist().getCurrentSong();
			showCurrentSongInfo();
			player.registerCallback(mCallbacs);

			Skin skin = Skin.getCurrentSkin();

			if (player.isPlaying()) {
				playButton.setImageResource(skin.getProperties(this,
						CONTROL_PAUSE_DRAW, R.drawable.ic_control_pause_3));
			} else {
				playButton.setImageResource(skin.getProperties(this,
						CONTROL_PLAY_DRAW, R.drawable.ic_control_arrow_3));
			}

			// The stored mode goes through setPlayMode, which also pushes it to the service's
			// playlist and writes it back to the preferences.
			playmode = getSharedPreferences(SETTINGS, MODE_PRIVATE).getInt(
					SETTINGS_KEY_PLAY_MODE, Playlist.PLAY_MODE_NORMAL);
			setPlayMode(playmode);

			adapter = new PlayListAdapter(this, player.getPlaylist());
			playListView.setAdapter(adapter);

			Resources res = getResources();

			playlistHandleDrawable = new PlaylistprogressBarDrawable(
					0x22FFFFFF, res.getDrawable(R.drawable.ic_playlist),
					getPlaylist().getProgress());
			playlistHandle.setImageDrawable(playlistHandleDrawable);

			// Plugins are notified only after the adapter and the playlist handle have been set
			// up.
			Plugin.sendOnPlayerConnected();
		} catch (RemoteException e) {
			Log.e(TAG, "Error", e);
		}
	}

	/**
	 * Returns null when the remote call fails, so callers must handle null.
	 */
	public Playlist getPlaylist() {
		Playlist playlist;
		try {
			playlist = player.getPlaylist();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
			playlist = null;
		}
		return playlist;
	}

	/**
	 * These methods run on binder threads. Apart from the two plain field writes, they touch
	 * nothing but post a Message for handler to act on.
	 */
	private final IPlayerServiceCallbacks.Stub mCallbacs = new IPlayerServiceCallbacks.Stub() {
		@Override
		public void updatePosition(long position) throws RemoteException {
			Message m = new Message();
			m.what = HANDLE_UPDATE_POSITION;
			// arg1 is an int, so the long position is narrowed here.
			m.arg1 = (int) position;
			handler.sendMessage(m);
		}

		@Override
		public void startPlay(Song song) throws RemoteException {
			// The song is stored before the message is posted, so the handler finds it when
			// HANDLE_START_PLAY runs.
			currentSong = song;
			handler.sendEmptyMessage(HANDLE_START_PLAY);
		}

		@Override
		public void stopPlaying() throws RemoteException {
			handler.sendEmptyMessage(HANDLE_STOP_PLAY);
		}

		@Override
		public void pausePlaying() throws RemoteException {
			handler.sendEmptyMessage(HANDLE_PAUSE_PLAY);
		}

		@Override
		public void seekFinish() throws RemoteException {
			// Set directly rather than posted, so HANDLE_UPDATE_POSITION messages handled after
			// this resume moving the bar.
			seekBarMoving = false;
		}

		@Override
		public void playListChange() throws RemoteException {
			handler.sendEmptyMessage(HANDLE_CHANGE_PLAYLIST);
		}

		@Override
		public void playListChangePosition(int currentSongPosition)
				throws RemoteException {
			// The new index is not used. This triggers the same full refresh as a playlist change.
			handler.sendEmptyMessage(HANDLE_CHANGE_PLAYLIST);
		}

		@Override
		public void actualAmplitude(int avg, int max) throws RemoteException {
			Message m = new Message();
			m.what = HANDLE_AMPLITUDE;
			// The average goes in arg1 and the maximum in arg2; the handler reads only arg1.
			m.arg1 = avg;
			m.arg2 = max;
			handler.sendMessage(m);
		}

		@Override
		public void onVisualiserFFT(Spectrum spectrum) throws RemoteException {
		}

	};

	/**
	 * Created while the activity is constructed, so it handles messages on that thread. Each case
	 * turns one service event into view updates.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			Skin skin = Skin.getCurrentSkin();
			switch (m.what) {
			case HANDLE_START_PLAY:
				// Playback started, so the button shows the pause image and the glow is stopped
				// and hidden.
				playButton.setImageResource(skin.getProperties(
						PlayerActivity.this, CONTROL_PAUSE_DRAW,
						R.drawable.ic_control_pause_3));
				showCurrentSongInfo();
				songProgressBar.unPause();
				if (playGlow != null) {
					playGlow.setAnimation(null);
					playGlow.setAlpha(0);
				}
				break;
			case HANDLE_PAUSE_PLAY:
				playButton.setImageResource(skin.getProperties(
						PlayerActivity.this, CONTROL_PLAY_DRAW,
						R.drawable.ic_control_arrow_3));
				if (amplitudeControl != null) {
					amplitudeControl.setAlpha(255);
				}
				// Alpha goes from 0 to 1 in 500 ms and then reverses, forever, so one full pulse
				// takes 1000 ms. setFillBefore applies alpha 0 before the first frame.
				if (playGlow != null) {
					AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
					alpha.setInterpolator(new LinearInterpolator());
					alpha.setRepeatCount(Animation.INFINITE);
					alpha.setRepeatMode(Animation.REVERSE);
					alpha.setDuration(500);
					alpha.setFillBefore(true);
					playGlow.setAlpha(255);
					playGlow.startAnimation(alpha);
				}
				songProgressBar.pause();
				break;
			// Like pause, but the glow is hidden and the progress bar is not paused.
			case HANDLE_STOP_PLAY:
				playButton.setImageResource(skin.getProperties(
						PlayerActivity.this, CONTROL_PLAY_DRAW,
						R.drawable.ic_control_arrow_3));
				if (amplitudeControl != null) {
					amplitudeControl.setAlpha(255);
				}
				if (playGlow != null) {
					playGlow.setAnimation(null);
					playGlow.setAlpha(0);
				}
				break;
			case HANDLE_UPDATE_POSITION:
				// Position updates are dropped while seekBarMoving is set, so the bar does not
				// jump while the user drags it.
				if (!seekBarMoving) {
					int position = m.arg1;
					songProgressBar.updatePosition(position);
				}
				break;
			case HANDLE_CHANGE_PLAYLIST:
				try {
					// The adapter is given the playlist fetched now before it redraws. The song
					// info is refreshed even if this remote call fails.
					Playlist playlist = player.getPlaylist();
					adapter.playlist = playlist;
					adapter.notifyDataSetChanged();
					playlistHandleDrawable.setPercent(playlist.getProgress());
				} catch (RemoteException e) {
					Log.e(TAG, "", e);
				}
				showCurrentSongInfo();
				break;
			case HANDLE_AMPLITUDE:
				if (amplitudeControl != null) {
					// Opacity drops as the average rises. For example, avg 55 gives alpha 255 - 55
					// = 200.
					amplitudeControl.setAlpha(255 - m.arg1);
				}
				break;
			}

		}
	};

	/**
	 * While true, handler ignores position updates. seekFinish clears it from a binder thread.
	 */
	boolean seekBarMoving = false;

	/**
	 * Close or open the playlist's window
	 * <p>
	 * Open: 1</br> Closed: 2
	 */
	private int playlistState = PLAYLIST_CLOSE;

	private static final int PLAYLIST_OPEN = 1;
	private static final int PLAYLIST_CLOSE = 2;

	/**
	 * Message codes posted by mCallbacs and onContextItemSelected and switched on in handler.
	 */
	private static final int HANDLE_UPDATE_POSITION = 1;
	private static final int HANDLE_START_PLAY = 2;
	private static final int HANDLE_STOP_PLAY = 3;
	private static final int HANDLE_PAUSE_PLAY = 4;
	private static final int HANDLE_CHANGE_PLAYLIST = 5;
	private static final int HANDLE_AMPLITUDE = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only prepares the window. The layout is set later in onResume, so requestWindowFeature
		// still comes before any content.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Lets onSkinChange mark the UI for rebuilding.
		Skin.addSkinChangeListener(this);
		Log.setContext(this);
		Song.setContext(this);
		Plugin.initPlugins(this);

		registerButtonReceiver();

		// Makes the first onResume build the views and bind the service.
		rebuildUI = true;

		ActionBar ab = getGDActionBar();
		// Created once here. onResume removes and re-adds it on every rebuild, so the same item is
		// never added twice.
		playmodeIconAction = ab.newActionBarItem(NormalActionBarItem.class);
		playmodeIconAction.setDrawable(R.drawable.ic_playmode_continual);
		playmodeIconAction.setContentDescription(R.string.gd_export);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both buttons bind the service with song_uri: Yes passes true for add-or-new and No
		// passes false. The dialog cannot be cancelled, so binding waits until one of them is
		// pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getText(R.string.add_dialog_message))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getText(R.string.add_dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								registerService(song_uri, true);
							}
						})
				.setNegativeButton(
						getResources().getText(R.string.add_dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								registerService(song_uri, false);
							}
						});

		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu clears and refills the menu before each showing, so this inflation
		// only supplies the initial items.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.player_menu, menu);
		return true;
	}

	/**
	 * The binding stays, so that playback goes on after the player is left, but the service stops
	 * calling back into this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			try {
				player.unregisterCallback(mCallbacs);
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}
		Log.i(TAG, "PlayerActivity finish");
	}

	/**
	 * Playlist's window was closed
	 */
	@Override
	public void onDrawerClosed() {
		playlistState = PLAYLIST_CLOSE;
	}

	/**
	 * Playlist's window was opened
	 */
	@Override
	public void onDrawerOpened() {
		playlistState = PLAYLIST_OPEN;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		try {
			if ((pos) == player.getPlaylist().getCurrentSongIdx()) {
				ImageView iv = (ImageView) view
						.findViewById(R.id.playlist_item_icon);
				if (player.isPlaying()) {
					player.pause();
					iv.setImageResource(R.drawable.pause_icon);
				} else {
					player.play();
					iv.setImageResource(R.drawable.play_icon);
				}
			} else {
				player.stop();
				player.getPlaylist().moveTo(pos);
				player.play();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Opens the context menu set up in initPlaylist. Returning true keeps a click from
		// following.
		view.showContextMenu();
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		switch (item.getItemId()) {
		case R.id.player_menu_quit:
			try {
				player.stop();
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
			// Unbinds from the application context, the same context registerService binds with,
			// so the calls match.
			getApplicationContext().unbindService(mConnection);
			finish();
			break;
		case R.id.player_menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.playlist_menu_clear_all:
			try {
				player.getPlaylist().clear();
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
			break;
		case R.id.playlist_menu_add:
			startActivityForResult(
					new Intent(this, FileChooserActivity.class), 1);
			break;
		case R.id.playlist_cm_delete:
			// The context menu info gives the adapter position of the row that was long-pressed.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				player.getPlaylist().removeSong(info.position);
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
			break;
		default:
			PluginWithGalleryView plugin = pagedAdapter
					.getCurrentVisiblePlugin();
			plugin.onMenuItemSelected(item.getItemId());
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.playlist_menu_clear_all:
			try {
				player.getPlaylist().clear();
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
			break;
		case R.id.playlist_menu_add:
			startActivityForResult(
					new Intent(this, FileChooserActivity.class), 1);
			return true;
		}

		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		menu.clear();
		if (playlistState == PLAYLIST_CLOSE) {
			inflater.inflate(R.menu.player_menu, menu);
			PluginWithGalleryView plugin = pagedAdapter
					.getCurrentVisiblePlugin();
			plugin.onMenuCreate(menu);

		} else {
			inflater.inflate(R.menu.playlist_menu, menu);
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on both key down and key up but acts only on down, so one press acts
		// once. It closes an open drawer, and otherwise finishes.
		int keyCode = event.getKeyCode();
		Log.i(TAG, "dispatch key event:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (playlistSd.isOpened()) {
					playlistSd.animateClose();
				} else {
					finish();
				}
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	private void registerButtonReceiver() {
		Log.i(TAG, "registerButtonReceiver");
		// Below FROYO (API 8) AudioManager has no registerMediaButtonEventReceiver, so a receiver
		// is registered in code with high priority. From API 8 on, the receiver component is
		// registered with AudioManager.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			MediaButtonReceiver apr = new MediaButtonReceiver();
			IntentFilter iF = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
			iF.setPriority(1000);
			registerReceiver(apr, iF);
		} else {
			AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			mAudioManager.registerMediaButtonEventReceiver(new ComponentName(
					getPackageName(), MediaButtonReceiver.class.getName()));
		}
	}

	private void registerService(final Uri data, final boolean addOrnew) {
		// The intent's data and the EXTRA_ADD_OR_NEW flag tell the service what to load. Binding
		// goes through the application context so it can outlive this activity, and
		// BIND_AUTO_CREATE starts the service if it is not running.
		Intent i = new Intent(this, PlayerService.class);
		i.setData(data);
		i.putExtra(PlayerService.EXTRA_ADD_OR_NEW, addOrnew);
		getApplicationContext().bindService(i, mConnection, BIND_AUTO_CREATE);
	}

	private void setPlayMode(int mode) {
		playmode = mode;
		// Clamps indexes past the icon array. For example, if the array had 4 entries, mode 4
		// would become PLAY_MODE_NORMAL.
		if (playmode >= Playlist.PLAY_MODE_ICON_RES.length) {
			playmode = Playlist.PLAY_MODE_NORMAL;
		}
		try {
			player.getPlaylist().setPlayingMode(playmode);
		} catch (RemoteException e) {
			Log.e(TAG, "", e);
		}

		// The mode is pushed to the service first, then stored, then shown on the action bar icon.
		SharedPreferences settings = getSharedPreferences(SETTINGS,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SETTINGS_KEY_PLAY_MODE, playmode);
		editor.commit();

		playmodeIconAction.setDrawable(Playlist.PLAY_MODE_ICON_RES[playmode]);
	}

	private void showCurrentSongInfo() {
		// currentSong must be set beforehand. Its duration becomes the bar's maximum, and its
		// author is written both through setTitle and straight into the title view.
		songProgressBar.setMax(currentSong.getDuration());
		getGDActionBar().setTitle(currentSong.getAuthor());
		TextView title = (TextView) getGDActionBar().findViewById(
				R.id.gd_action_bar_title);
		title.setText(currentSong.getAuthor());
	}

	/**
	 * Measured when the controls are hidden and reused when they are shown again. Showing before
	 * any hide passes -1.
	 */
	int height = -1;

	public void showControlContainer(boolean show) {
		if (!show) {
			height = controlContainer.getHeight();
		}
		// A 1000 ms DropDownAnimation. setFillAfter keeps the container at the end state once the
		// animation stops.
		Animation anim = new DropDownAnimation(controlContainer, show, height);
		anim.setDuration(1000);
		anim.setFillAfter(true);
		controlContainer.setAnimation(anim);
		controlContainer.startAnimation(anim);
	}

	public int getAudionSession() {
		// Returns 0 when not bound or when the remote call fails.
		if (player == null) {
			return 0;
		} else {
			try {
				return player.getAudioSession();
			} catch (RemoteException e) {
				Log.wtf(TAG, "", e);
				return 0;
			}
		}
	}

	public PluginPagedViewAdapter getPagedViewAdapter() {
		return pagedAdapter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Does work only when rebuildUI is set: on first start and after a skin change. It builds
		// the whole view tree from the skin's layout, wires the controls and rebuilds the action
		// bar, and only then binds the service, since the connection callback writes to these
		// views.
		if (rebuildUI) {
			Skin skin = Skin.getCurrentSkin();
			// The theme is applied before the layout is inflated, so the new views pick up the
			// skin's styles.
			getApplication().setTheme(skin.getTheme(this));
			setTheme(skin.getTheme(this));
			setActionBarContentView(skin.getLayout(this));

			mainContainer = (LinearLayout) findViewById(R.id.main_container);

			// Init control panel
			controlContainer = (LinearLayout) findViewById(R.id.control_container);
			playButton = (ImageButton) findViewById(R.id.player_play_button);
			playButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						if (player.isPlaying()) {
							player.pause();
						} else {
							player.play();
						}
					} catch (RemoteException e) {
						Log.e(TAG, "Error", e);
					}
				}
			});
			stopButton = (ImageButton) findViewById(R.id.player_stop_button);
			stopButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						player.stop();
					} catch (RemoteException e) {
						Log.e(TAG, "Error", e);
					}
				}
			});
			nextButton = (ImageButton) findViewById(R.id.player_next_button);
			nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						player.nextSong();
					} catch (RemoteException e) {
						Log.e(TAG, "Error", e);
					}
				}
			});
			prevButton = (ImageButton) findViewById(R.id.player_backward_button);
			prevButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						player.prevSong();
					} catch (RemoteException e) {
						Log.e(TAG, "Error", e);
					}
				}
			});

			final ImageButton playlistBtn = (ImageButton) findViewById(R.id.player_playlist_btn);
			// Only some skin layouts have this button.
			if (playlistBtn != null) {
				playlistBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						playlistSd.animateOpen();
					}
				});
			}

			final ImageButton likeitBtn = (ImageButton) findViewById(R.id.player_likeit_btn);
			// Only some skin layouts have this button. A click hands it to LikeItPlugin's perform.
			if (likeitBtn != null) {
				likeitBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Plugin p = Plugin.getPlugin(LikeItPlugin.class);
						p.perform(likeitBtn, PlayerActivity.this);
					}
				});
			}

			initPlaymodeActionItems();

			Resources res = getResources();
			ActionBar ab = getGDActionBar();
			
			ab.setType(ActionBar.Type.Normal);
			// Plugin items and the play-mode item are removed first, so a rebuild does not add
			// them twice.
			Plugin.removeActionBarItems(ab);
			ab.removeItem(playmodeIconAction);
			ImageView iv = (ImageView) ab
					.findViewById(R.id.gd_action_bar_home_item);

			TextView tv = (TextView) ab.findViewById(R.id.gd_action_bar_title);
			if (tv != null) {
				tv.setTextColor(res.getColor(skin.getProperties(
						this, ACTIONBAR_TITLE_COLOR, 0)));
				
				tv.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
			}

			iv.setImageResource(R.drawable.ic_skin_new1_home);
			ab.setBackgroundResource(skin.getProperties(this, ACTIONBAR_BCK, 0));

			// Plugins add action bar items only when the skin's property is 1, and 1 is the
			// fallback when the skin does not set it. Simple light sets 0 and Redbird sets 1.
			if (skin.getProperties(this, ENABLE_PLUGIN_INTEGRATE_TO_AB,
					1) == 1) {
				Plugin.initActionBar(this);
			}
			addActionBarItem(playmodeIconAction, ACTIONBAR_ITEM_PLAYMODE);

			// Player
			playlistSd = (SlidingDrawer) findViewById(R.id.playlist_sd);
			playlistSd.setClickable(false);
			playlistSd.setOnDrawerOpenListener(PlayerActivity.this);
			playlistSd.setOnDrawerCloseListener(PlayerActivity.this);

			playlistHandle = (ImageButton) findViewById(R.id.player_playlist_handle_btn);
			// A non-zero HIDE_PLAYLIST_HANDLE collapses the handle to zero height.
			if (skin.getProperties(this, HIDE_PLAYLIST_HANDLE, 0) != 0) {
				playlistHandle.getLayoutParams().height = 0;
			}

			// Typed as the package's own ProgressBar, which has the pause, unPause and
			// updatePosition calls the handler uses.
			songProgressBar = (ProgressBar) findViewById(R.id.pb);
			songProgressBar.setTextColor(res
					.getColor(R.color.progress_text));

			amplitudeControl = (ImageView) findViewById(R.id.amplitude_control);
			// The amplitude view and its container start hidden. The handler still sets the view's
			// alpha while they stay hidden.
			if (amplitudeControl != null) {
				amplitudeControl.setVisibility(View.INVISIBLE);
				FrameLayout container = (FrameLayout) findViewById(R.id.amplitude_control_container);
				container.setVisibility(View.INVISIBLE);
			}

			playGlow = (ImageView) findViewById(R.id.player_play_glow);
			if (playGlow != null) {
				playGlow.setAlpha(0);
			}

			pagedView = (PagedView) findViewById(R.id.plugin_paged_view);
			// Pages come from the plugins, and the view opens on the SongInfoPlugin page.
			// pageListener keeps the indicator dot in step when the page changes.
			pagedAdapter = Plugin.getPagedViewAdapter(this, pagedView,
					pageListener);
			pagedView.setAdapter(pagedAdapter);
			pagedView.smoothScrollToPage(pagedAdapter
					.getPosition(SongInfoPlugin.class));

			pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
			if (pageIndicator != null) {
				pageIndicator.setDotCount(pagedAdapter.getCount());
				pageIndicator.setActiveDot(pagedAdapter
						.getPosition(SongInfoPlugin.class));
				int pageIndDraw = skin.getProperties(this,
						PAGE_INDICATOR_DRAWABLE, 0);
				if (pageIndDraw != 0) {
					pageIndicator
							.setDotDrawable(res.getDrawable(pageIndDraw));
				}
				pageIndicator.setDotSpacing(2);
			}

			// On a fresh start with a song URI, binding waits for the add-or-new choice in the
			// dialog. Without a URI the service is bound with no data, and so it is on a rebuild
			// after a skin change or when restored from a configuration change.
			if (firstRun && getLastNonConfigurationInstance() == null) {
				song_uri = getIntent().getData();
				if (song_uri != null) {
					showDialog(ADD_OR_NEW_PLS_DIALOG);
				} else {
					registerService(song_uri, false);
				}
				firstRun = false;
			} else {
				registerService(null, false);
			}

			// Must come after playlistSd is found above, because the list's key listener closes
			// that drawer.
			initPlaylist();

			// Updating UI if player already exists
			if (player != null) {
				uiInitAfterPlayerServiceConnected();
			}

			rebuildUI = false;
			Log.i(TAG, "rebuildUI");
		}
	}

	private void initPlaymodeActionItems() {
	}

	/**
	 * Only onPageChanged acts; it moves the indicator dot to the new page.
	 */
	private PagedView.OnPagedViewChangeListener pageListener = new PagedView.OnPagedViewChangeListener() {

		@Override
		public void onStopTracking(PagedView pagedView) {
		}

		@Override
		public void onStartTracking(PagedView pagedView) {
		}

		@Override
		public void onPageChanged(PagedView pagedView, int previousPage,
				int newPage) {
			if (pageIndicator != null) {
				pageIndicator.setActiveDot(newPage);
			}
		}
	};

	QuickActionWidget.OnQuickActionClickListener playmodeQAListener = new QuickActionWidget.OnQuickActionClickListener() {
		// Uses the clicked position as the play-mode index, so the popup order must match the mode
		// constants.
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			setPlayMode(position);
		}

	};

	@SuppressWarnings("deprecation")
	private void initPlaylist() {
		playListView = (ListView) findViewById(R.id.playlist_lv);
		playListView.setOnItemClickListener(this);
		playListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.playlist_context_menu, menu);
			}
		});
		playListView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.i(TAG, "key " + keyCode);
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					playlistSd.animateClose();
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * resultCode says what was chosen: RESULT_SINGLE_DIR for a folder, RESULT_FILES for files. The
	 * "menu_item" extra says how to use it: 0 clears the playlist first, 1 appends. data must be
	 * non-null for any result that is not cancelled.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// Defaults to 0 when the extra is absent, so the chosen items then replace the playlist.
		int chooseWay = data.getIntExtra("menu_item", 0);
		switch (resultCode) {
		case FileChooserActivity.RESULT_SINGLE_DIR:// folder id choosed
			try {
				switch (chooseWay) {
				// Case 0 falls through to case 1: clear, then add the folder. Any other chooseWay
				// adds nothing for a folder.
				case 0:
					player.getPlaylist().clear();
				case 1:
					player.getPlaylist().addFolder(
							data.getStringExtra(FileChooserActivity.OUT_EXTRA_FILE));
					break;
				}
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
			break;
		case FileChooserActivity.RESULT_FILES:// file choosed
			try {
				// For files, any chooseWay other than 0 appends without clearing.
				if (chooseWay == 0) {
					player.getPlaylist().clear();
				}
				player.getPlaylist().addFiles(
						data.getStringArrayExtra(FileChooserActivity.OUT_EXTRA_FILES));
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Delete removes the long-pressed row and posts HANDLE_CHANGE_PLAYLIST, so the list
		// redraws at once.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.playlist_cm_delete:
			try {
				player.getPlaylist().removeSong(info.position);
				handler.sendEmptyMessage(HANDLE_CHANGE_PLAYLIST);
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
			break;
		}
		return true;
	}

	/**
	 * Recreate the UI, if skin was changed
	 */
	boolean rebuildUI = true;

	@Override
	public void onSkinChange(String skinName) {
		// Only marks the UI. The rebuild itself happens in the next onResume.
		rebuildUI = true;
		initPlaymodeActionItems();
		setTheme(Skin.getCurrentSkin().getTheme(this));
		Log.i(TAG, getTheme().toString() + " " + skinName);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		Log.i(TAG, "handle action bar item " + position);
		switch (item.getItemId()) {
		case ACTIONBAR_ITEM_PLAYMODE:
			Resources res = getResources();
			playmodeQuickAction = new QuickAction(
					playmodeIconAction.getItemView());
			ActionItem normal = new ActionItem(
					res.getDrawable(Playlist.PLAY_MODE_ICON_RES[Playlist.PLAY_MODE_NORMAL]));
			normal.setTitle("");
			normal.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setPlayMode(Playlist.PLAY_MODE_NORMAL);
					playmodeQuickAction.dismiss();
				}
			});

			ActionItem continual = new ActionItem(
					res.getDrawable(Playlist.PLAY_MODE_ICON_RES[Playlist.PLAY_MODE_CONTINUAL]));
			continual.setTitle("");
			continual.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setPlayMode(Playlist.PLAY_MODE_CONTINUAL);
					playmodeQuickAction.dismiss();
				}
			});

			ActionItem random = new ActionItem(
					res.getDrawable(Playlist.PLAY_MODE_ICON_RES[Playlist.PLAY_MODE_RANDOM]));
			random.setTitle("");
			random.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setPlayMode(Playlist.PLAY_MODE_RANDOM);
					playmodeQuickAction.dismiss();
				}
			});

			ActionItem randomContinual = new ActionItem(
					res.getDrawable(Playlist.PLAY_MODE_ICON_RES[Playlist.PLAY_MODE_CONTINUAL_RANDOM]));
			randomContinual.setTitle("");
			randomContinual.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setPlayMode(Playlist.PLAY_MODE_CONTINUAL_RANDOM);
					playmodeQuickAction.dismiss();
				}
			});

			playmodeQuickAction.addActionItem(normal);
			playmodeQuickAction.addActionItem(continual);
			playmodeQuickAction.addActionItem(random);
			playmodeQuickAction.addActionItem(randomContinual);

			// Show as popup
			playmodeQuickAction.show();
			break;
		default:
			Plugin.onActionBarItemClick(item);
		}
		return super.onHandleActionBarItemClick(item, position);
	}

	static {
		// Runs once when the class loads, so both skins are registered before any instance reads
		// Skin.getCurrentSkin. Each activity map is keyed by the property ids declared above.
		Skin newSkin1 = Skin.createSkin("Simple light");
		HashMap<Integer, Integer> newSkin1Properties = new HashMap<Integer, Integer>();
		newSkin1Properties.put(ACTIONBAR_BCK, R.drawable.skin_new1_actionbar_background);
		newSkin1Properties.put(ACTIONBAR_TITLE_COLOR, android.R.color.white);
		newSkin1Properties.put(CONTROL_PLAY_DRAW, R.drawable.ic_control_arrow_new1);
		newSkin1Properties.put(CONTROL_PAUSE_DRAW, R.drawable.ic_control_pause_new1);
		// Any non-zero value hides the handle; onResume collapses it to zero height.
		newSkin1Properties.put(HIDE_PLAYLIST_HANDLE, 4);
		newSkin1Properties.put(ENABLE_PLUGIN_INTEGRATE_TO_AB, 0);
		newSkin1Properties.put(PAGE_INDICATOR_DRAWABLE,
				R.drawable.skin_new1_page_indicator_dot);
		newSkin1.registerActivity(PlayerActivity.class,
				R.layout.skin_new1_player_layout, R.style.Theme_new1,
				newSkin1Properties);
		newSkin1.addProperty(CdCoverView.class, CdCoverView.SKIN_ROUND, 0);
		newSkin1.addProperty(CdCoverView.class, CdCoverView.SKIN_BACKGROUND,
				R.color.skin_new1_color1);
		newSkin1.addProperty(SongInfoPlugin.class, SongInfoPlugin.SKIN_LAYOUT,
				R.layout.skin_new1_song_info_layout_inc);
		newSkin1.addProperty(Playlist.class, Playlist.PLAY_MODE_NORMAL,
				R.drawable.ic_playmode_normal_new1);
		newSkin1.addProperty(Playlist.class, Playlist.PLAY_MODE_CONTINUAL,
				R.drawable.ic_playmode_continual_new1);
		newSkin1.addProperty(Playlist.class, Playlist.PLAY_MODE_RANDOM,
				R.drawable.ic_playmode_random_new1);
		newSkin1.addProperty(Playlist.class, Playlist.PLAY_MODE_CONTINUAL_RANDOM,
				R.drawable.ic_playmode_continual_random_new1);
		newSkin1.addProperty(PlayListAdapter.class, PlayListAdapter.SKIN_ADD_LAYOUT,
				R.layout.skin_new1_playlist_add_item_layout);
		newSkin1.addProperty(SongInfoPlugin.class, 5246546, 1);
		newSkin1.registerActivity(FacebookActivity.class,
				R.layout.like_it_form_layout, R.style.Theme_new1_facebook,
				null);
		newSkin1.addProperty(LyricsPlugin.class, LyricsPlugin.SKIN_LAYOUT,
				R.layout.skin_new1_lyric_layout);

		// Create Redbird
		Skin redbird = Skin.createSkin("Redbird");
		// Redbird sets no HIDE_PLAYLIST_HANDLE or PAGE_INDICATOR_DRAWABLE, so its handle stays
		// visible and its indicator keeps its default dot.
		HashMap<Integer, Integer> redbirdProperties = new HashMap<Integer, Integer>();
		redbirdProperties.put(ACTIONBAR_BCK, R.drawable.skin_redbird_actionbar_background);
		redbirdProperties.put(ACTIONBAR_TITLE_COLOR, R.color.gallery_text);
		redbirdProperties.put(CONTROL_PLAY_DRAW, R.drawable.ic_control_arrow_3);
		redbirdProperties.put(CONTROL_PAUSE_DRAW, R.drawable.ic_control_pause_3);
		redbirdProperties.put(ENABLE_PLUGIN_INTEGRATE_TO_AB, 1);
		redbird.registerActivity(PlayerActivity.class, R.layout.player_layout,
				R.style.Theme_redbird, redbirdProperties);

		// Redbird sets SKIN_ROUND to 1, where Simple light sets it to 0.
		redbird.addProperty(CdCoverView.class, CdCoverView.SKIN_ROUND, 1);

		redbird.addProperty(SongInfoPlugin.class, SongInfoPlugin.SKIN_LAYOUT,
				R.layout.song_info_layout_inc);
		redbird.registerActivity(FacebookActivity.class,
				R.layout.like_it_form_layout, R.style.Theme_redbird_facebook,
				null);
		redbird.addProperty(VerticalSeekBar.class, VerticalSeekBar.SKIN_THUMBS_DRAWABLE,
				R.drawable.equalizer_thumb);

	}
}
