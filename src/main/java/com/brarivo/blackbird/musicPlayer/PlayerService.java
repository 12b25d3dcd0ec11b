/*
 * Runs music playback in an Android service around one MediaPlayer and a Playlist loaded from
 * settings. Clients drive it through the AIDL binder, and start intents drive it through
 * EXTRA_ACTION codes. State changes are broadcast to registered IPlayerServiceCallbacks while
 * holding a lock on the callback list, and several are also passed to plugins. The prepared flag
 * records whether the player holds a loaded song: play prepares when needed, stop resets the
 * player and clears the flag, and next or previous stop before playing the new current song. While
 * playing, a background thread pushes the position every 500 ms, and phone calls pause playback
 * and resume it afterwards.
 */
package com.brarivo.blackbird.musicPlayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.plugins.Plugin;

import eu.brarivo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class PlayerService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener
{
	private Playlist playlist = null;
	/**
	 * True after a successful prepare() and false after stop(); the binder's position and duration
	 * getters return 0 while it is false.
	 */
	boolean prepared = false;
	/**
	 * Set in onDestroy so a running UpdateTask leaves its loop after its next sleep.
	 */
	boolean release = false;
	/**
	 * Records that a call, not the user, paused playback, so only that pause is undone when the
	 * phone goes idle.
	 */
	boolean callEventpause = false;
	boolean privateVisualizerEnable = false;
	/**
	 * Suppresses position broadcasts from seekToPosition until onSeekComplete clears it.
	 */
	boolean seeking = false;
	private MediaPlayer player;
	private Visualizer mVisualizer;
	private MediaButtonReceiver receiver;
	private PhoneStateListener phoneListener;
	/**
	 * A new thread is assigned on every play() call.
	 */
	Thread updateTh;
	static final int NOTIFICATION_ID = 65746464;
	static final String TAG = "PlayerService";
	static final String EXTRA_ACTION = "com.brarivo.player.extraAction";
	static final String EXTRA_ADD_OR_NEW = "com.brarivo.player.extraAddOrNew";
	/**
	 * Values for the EXTRA_ACTION intent extra handled in onStart; any other value is ignored
	 * there.
	 */
	static final int ACTION_PLAY_PAUSE = 1;
	static final int ACTION_STOP = 2;
	static final int ACTION_PAUSE = 3;
	static final int ACTION_PLAY = 4;
	static final int ACTION_NEXT = 5;
	static final int ACTION_PREV = 6;
	
	public static final boolean VISUALIZER_ENABLE = false;

	@Override
	public void onCreate()
	{
		// Replaced below by the playlist loaded from settings.
		playlist = new Playlist(this);
		super.onCreate();
		player = new MediaPlayer();
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnInfoListener(this);
		player.setOnCompletionListener(this);

		playlist = Playlist.loadPlaylistFromSettings(this);
		// The callback list is still empty at this point, so only the plugins receive this event.
		sendPlaylistChangeEvent();

		Log.i(TAG, "onCreate");

		receiver = new MediaButtonReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered only for headset plug broadcasts and unregistered in onDestroy.
		registerReceiver(receiver, filter);
		TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// pause during calls and resume afterwards
		phoneListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				super.onCallStateChanged(state, incomingNumber);
				Log.i(TAG, "callState:" + state + " " + incomingNumber);
				switch (state)
				{
				case TelephonyManager.CALL_STATE_IDLE:
					// A pause the user made before the call is left alone, because callEventpause
					// is only set by this listener.
					if (callEventpause)
					{
						try
						{
							play();
						} catch (RemoteException e)
						{
							Log.e(TAG, "", e);
						}
						callEventpause = false;
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (isPlaying())
					{
						try
						{
							pause();
							callEventpause = true;
						} catch (RemoteException e)
						{
							Log.e(TAG, "", e);
						}
					}
					break;
				}
			}

		};
		// onDestroy removes this listener again with LISTEN_NONE.
		tel.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
	}
	
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		Log.i(TAG, "onStart id:" + startId);
		// A null intent, which the system delivers when it restarts the service, simply starts
		// playback.
		if(intent==null)
		{
			try
			{
				play();
			} catch (RemoteException e1)
			{
				Log.e(TAG, "null", e1);
				e1.printStackTrace();
			}
			return;
		}
		// Each case returns on success; on a RemoteException it stores the exception and breaks,
		// so only failures reach the log after the switch.
		RemoteException e;
		// A missing extra yields -1, which falls to the default branch and does nothing.
		int action = intent.getIntExtra(EXTRA_ACTION, -1);
		switch (action)
		{
		case ACTION_PLAY_PAUSE:
			try
			{
				if (isPlaying())
					pause();
				else
					play();
			} catch (RemoteException e1)
			{
				e = e1;
				break;
			}
			return;

		case ACTION_STOP:
			try
			{
				stop();
			} catch (RemoteException e1)
			{
				e = e1;
				break;
			}
			return;

		case ACTION_PAUSE:
			try
			{
				pause();
			} catch (RemoteException e1)
			{
				e = e1;
				break;
			}
			return;

		case ACTION_PLAY:
			try
			{
				play();
			} catch (RemoteException e1)
			{
				e = e1;
				break;
			}
			return;

		case ACTION_NEXT:
			try
			{
				nextSong();
			} catch (RemoteException e1)
			{
				e = e1;
				break;
			}
			return;

		case ACTION_PREV:
			try
			{
				prevSong();
			} catch (RemoteException e1)
			{
				e = e1;
				break;
			}
			return;
		default:
			return;

		}
		Log.wtf(TAG, "", e);
	}
	

	/**
	 * Broadcasts the current position to every callback about twice a second for as long as the
	 * player is playing.
	 */
	private class UpdateTask implements Runnable
	{
		public void run()
		{
			while (player.isPlaying())
			{
				if (!seeking)
				{
					synchronized (m_callbacks)
					{                                                                                                      
						try
						{
							int N = m_callbacks.beginBroadcast();
							for (int i = 0; i < N; i++)
							{
								IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
								c.updatePosition(player.getCurrentPosition());
							}
						} catch (RemoteException e)
						{
							Log.e(TAG, "UpadateTask", e);
						} finally
						{
							m_callbacks.finishBroadcast();
						}

					}
				}
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (release) break;
			}
		}
	}

	/**
	 * If the intent carries the URI of an existing file, the playlist is replaced, or appended to
	 * when EXTRA_ADD_OR_NEW is true, and playback starts; the binder is returned in every case.
	 */
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "onbind uri:" + intent.getData());
		Uri uri = intent.getData();
		if (uri != null)
		{
			URI url = null;
			File f = null;
			try
			{
				url = new URI(uri.toString());
				// new File(URI) throws IllegalArgumentException for a non-file URI, leaving f null
				// so the file branch is skipped.
				f = new File(url);
			} catch (URISyntaxException e)
			{
				Log.e(TAG, "", e);
			} catch (IllegalArgumentException e)
			{
				// not a file URI
				Log.e(TAG, "", e);
			}
			if (f != null && f.exists())
			{
				boolean addOrNew = intent.getBooleanExtra(EXTRA_ADD_OR_NEW, false);
				if (!addOrNew)
				{
					playlist.clear();
				}
				playlist.addFiles(new String[] { f.getAbsolutePath() });
				try
				{
					play();
				} catch (RemoteException e)
				{
					Log.e(TAG, "", e);
				}
			}
		}

		// Return the interface
		return mBinder;
	}

	/**
	 * The IPlayerService interface is defined through AIDL
	 */
	private final RemoteCallbackList<IPlayerServiceCallbacks> m_callbacks = new RemoteCallbackList<IPlayerServiceCallbacks>();
	/**
	 * Each remote call runs on a binder thread and delegates to the service's own methods, which
	 * share the player and flags with the main thread.
	 */
	private final IPlayerService.Stub mBinder = new IPlayerService.Stub()
	{
		@Override
		public boolean isPlaying() throws RemoteException
		{
			return PlayerService.this.isPlaying();
		}

		@Override
		public void play() throws RemoteException
		{
			PlayerService.this.play();
		}

		@Override
		public void nextSong() throws RemoteException
		{
			PlayerService.this.nextSong();
		}

		@Override
		public void prevSong() throws RemoteException
		{
			PlayerService.this.prevSong();
		}

		@Override
		public void pause() throws RemoteException
		{
			PlayerService.this.pause();
		}

		@Override
		public void stop() throws RemoteException
		{
			PlayerService.this.stop();
		}

		@Override
		public void registerCallback(IPlayerServiceCallbacks c) throws RemoteException
		{
			Log.i(TAG, "register callback");
			if (c != null) m_callbacks.register(c);
		}

		@Override
		public long getCurrentPosition() throws RemoteException
		{
			return prepared?player.getCurrentPosition():0;
		}

		@Override
		public void unregisterCallback(IPlayerServiceCallbacks c) throws RemoteException
		{
			Log.i(TAG, "unregister callback");
			if (c != null) m_callbacks.unregister(c);

		}

		@Override
		public long getDuration() throws RemoteException
		{
			return prepared?player.getDuration():0;
		}

		@Override
		public Playlist getPlaylist() throws RemoteException
		{
			return playlist;
		}

		@Override
		public void seekToPosition(long pos) throws RemoteException
		{
			// seeking stays true until onSeekComplete, which then calls play(), so a seek always
			// ends in playback.
			seeking = true;
			if (!prepared)
			{
				prepare();
				// The (int) cast keeps only the low 32 bits, so positions above Integer.MAX_VALUE
				// milliseconds wrap.
				player.seekTo((int) pos);
			} else
			{
				// The player is paused before seeking, and onSeekComplete restarts it.
				player.pause();
				player.seekTo((int) pos);
			}
		}

		@Override
		public boolean isStoped() throws RemoteException
		{
			return PlayerService.this.isStoped();
		}

		@Override
		public int getAudioSession() throws RemoteException
		{
			// Audio session ids are only available above FROYO; 0 is returned on older systems.
			return Build.VERSION.SDK_INT >Build.VERSION_CODES.FROYO?player.getAudioSessionId():0;
		}
	};

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.e(TAG, "what:" + what + " extra:" + extra);
		// Returning false makes MediaPlayer call onCompletion next, so an error leads to
		// nextSong().
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Notifies every callback with seekFinish, then clears seeking and resumes playback.
		synchronized (m_callbacks)
		{
			int N = m_callbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
				try
				{
					c.seekFinish();
				} catch (RemoteException e)
				{
					Log.e(TAG, "", e);
				}
			}
			m_callbacks.finishBroadcast();
		}
		seeking=false;
		try
		{
			play();
		} catch (RemoteException e)
		{
			Log.wtf(TAG, "", e);
		}

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		Log.i(TAG, "info " + what + " e:" + extra);
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.i(TAG, "Sond end");
		// Plugins are told with FINISH_PLAY about the song that ended before the playlist advances.
		Plugin.onPlayerStatic(Plugin.FINISH_PLAY, playlist.getCurrentSong());
		try
		{
			// nextSong stops the finished song and plays the next one, or only stops when the
			// playlist does not advance.
			nextSong();
		} catch (RemoteException e)
		{
			Log.wtf(TAG, "", e);
		}
		
	}

	/**
	 * Posts an ongoing notification under the fixed NOTIFICATION_ID, so each call replaces the
	 * previous one; the icon follows the player's state and tapping the notification opens
	 * PlayerActivity with CLEAR_TOP.
	 */
	private void showNotification()
	{
		Context context = getApplicationContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = player.isPlaying() ? R.drawable.ic_stat_play : R.drawable.ic_stat_pause;
		CharSequence tickerText = getText(R.string.app_name) + "-" + playlist.getCurrentSong().getName();
		CharSequence contentText = playlist.getCurrentSong().getName();
		Intent notificationIntent = new Intent(context, PlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText)
				.setContentTitle(getText(R.string.app_name)).setContentText(contentText).setContentIntent(pi)
				.setOngoing(true).build();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Cancels the notification posted by showNotification.
	 */
	private void hideNotification()
	{
		Context context = getApplicationContext();
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	// visualizer support is disabled
	private void visualiserEnable(boolean enable)
	{
	}

	/**
	 * Does nothing on an empty playlist. Otherwise it prepares the current song if needed, starts
	 * it, tells callbacks and plugins, starts a position thread, shows the notification, and sends
	 * a playlist change so rows redraw their icons. IllegalArgumentException and
	 * IllegalStateException are only logged.
	 */
	protected void play() throws RemoteException
	{
		try
		{
			if (!playlist.isEmpty())
			{
				if (!prepared)
				{
					prepare();
				}
				visualiserEnable(false);
				player.start();
				synchronized (m_callbacks)
				{
					int N = m_callbacks.beginBroadcast();
					for (int i = 0; i < N; i++)
					{
						IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
						try
						{
							c.startPlay(playlist.getCurrentSong());
						} catch (RemoteException e)
						{
							Log.e(TAG, "", e);
						}
					}
					m_callbacks.finishBroadcast();
				}
				Plugin.onPlayerStatic(Plugin.START_PLAY, playlist.getCurrentSong());

				// Started after player.start(), so the thread's isPlaying loop condition can see
				// the running player.
				updateTh = new Thread(new UpdateTask());
				updateTh.start();
				showNotification();
				visualiserEnable(true);
				sendPlaylistChangeEvent();
			}
		} catch (IllegalArgumentException e)
		{
			Log.wtf(TAG, "error", e);
		} catch (IllegalStateException e)
		{
			Log.wtf(TAG, "error", e);
		}
	}

	/**
	 * stop() followed by reset() returns the player to its idle state, so the next play() must
	 * prepare again, which is why prepared is cleared.
	 */
	protected void stop() throws RemoteException
	{
		visualiserEnable(false);
		player.stop();
		player.reset();
		prepared = false;
		synchronized (m_callbacks)
		{
			int N = m_callbacks.beginBroadcast();
			for (int i = 0; i < N; i++)
			{
				IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
				try
				{
					c.stopPlaying();
					// Position 0 is pushed explicitly, because the update thread stops sending
					// positions once playback ends.
					c.updatePosition(0);
				} catch (RemoteException e)
				{
					Log.e(TAG, "", e);
				}
			}
			m_callbacks.finishBroadcast();
		}
		hideNotification();
		sendPlaylistChangeEvent();
	}

	private void pause() throws RemoteException
	{
		visualiserEnable(false);
		// Skipped when nothing is playing and no song is loaded; a paused but prepared song still
		// passes this check.
		if (!isStoped())
		{
			player.pause();
			synchronized (m_callbacks)
			{
				int N = m_callbacks.beginBroadcast();
				for (int i = 0; i < N; i++)
				{
					IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
					try
					{
						c.pausePlaying();
					} catch (RemoteException e)
					{
						Log.e(TAG, "", e);
					}
				}
				m_callbacks.finishBroadcast();
				// Refreshes the notification after the pause, when isPlaying is false and the
				// pause icon is chosen.
				showNotification();
			}
			sendPlaylistChangeEvent();
		}
	}

	/**
	 * If the playlist moves back, a loaded song is stopped and the new current song plays;
	 * otherwise a loaded song is only stopped.
	 */
	private void prevSong() throws RemoteException
	{
		visualiserEnable(false);
		if (playlist.moveToPrevSong())
		{
			if (prepared) stop();
			play();
		} else
		{
			if (prepared) stop();
		}
	}

	/**
	 * If moveToNextSong returns false, a loaded song is stopped and nothing new starts.
	 */
	private void nextSong() throws RemoteException
	{
		visualiserEnable(false);
		if (playlist.moveToNextSong())
		{
			if (prepared) stop();
			play();
		} else
		{
			if (prepared) stop();
		}
	}

	/**
	 * in view contect call getActivity runOnUiThread
	 */
	protected void sendPlaylistChangeEvent()
	{
		// A RemoteException from one callback skips the callbacks after it; the plugins are
		// notified after the broadcast in every case.
		synchronized (m_callbacks)
		{
			try
			{
				int N = m_callbacks.beginBroadcast();
				for (int i = 0; i < N; i++)
				{
					IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
					c.playListChange();
				}
			} catch (RemoteException e)
			{
				Log.wtf(TAG, "UpadateTask", e);
			} finally
			{
				m_callbacks.finishBroadcast();
			}
			Plugin.onPlayerStatic(Plugin.CHANGE_PLAYLIST, playlist.getCurrentSong());
		}
	}

	/**
	 * in view contect call getActivity runOnUiThread
	 */
	protected void sendPlaylistChangePositionEvent(int pos)
	{
		// Same pattern as sendPlaylistChangeEvent, but it passes pos to playListChangePosition.
		synchronized (m_callbacks)
		{
			try
			{
				int N = m_callbacks.beginBroadcast();
				for (int i = 0; i < N; i++)
				{
					IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
					c.playListChangePosition(pos);
				}
			} catch (RemoteException e)
			{
				Log.wtf(TAG, "UpadateTask", e);
			} finally
			{
				m_callbacks.finishBroadcast();
			}
			Plugin.onPlayerStatic(Plugin.CHANGE_PLAYLIST, playlist.getCurrentSong());
		}
	}

	protected boolean isStoped()
	{
		// The non-short-circuit & evaluates both sides; the result is true only when the player is
		// neither playing nor holding a prepared song.
		return !player.isPlaying() & !prepared;
	}
	protected boolean isPlaying()
	{
		return player.isPlaying();
	}

	/**
	 * If any step fails, prepared stays false and the error is only logged. The player is reset
	 * first, since a failed prepare leaves it in a state where setDataSource is refused.
	 */
	private void prepare()
	{
		try
		{
			player.reset();
			// The current song's path is used as the data source, so the playlist must already
			// point at the song to load.
			player.setDataSource(playlist.getCurrentSong().getPath());
			player.prepare();
			prepared = true;
		} catch (IllegalArgumentException e)
		{
			Log.e(TAG, "error", e);
		} catch (IllegalStateException e)
		{
			Log.e(TAG, "error", e);
		} catch (IOException e)
		{
			Log.e(TAG, "error", e);
		}
	}

	@Override
	public void onDestroy()
	{
		// The player is stopped first and released only after the receivers and the notification
		// are cleaned up.
		player.stop();
		unregisterReceiver(receiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		Log.i(TAG, "player service destroy");
		super.onDestroy();
		hideNotification();
		player.release();
		release = true;
	}

	public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate)
	{
		// Wraps the raw FFT bytes in a Spectrum and sends the same object to every callback.
		Spectrum spectrum = new Spectrum(fft, samplingRate);

		try
		{
			synchronized (m_callbacks)
			{                                                                                                      
				int N = m_callbacks.beginBroadcast();
				for (int i = 0; i < N; i++)
				{
					IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
					c.onVisualiserFFT(spectrum);
				}
				m_callbacks.finishBroadcast();
			}
		} catch (RemoteException e)
		{
			Log.e(TAG, "", e);
		}
	}

	public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate)
	{
		// Sums the absolute sample values and tracks the largest one, then doubles both; for
		// example {10, -20, 30, -40} sums to 100, 100 / 4 * 2 = 50, and max 40 becomes 80.
		int avg = 0;
		int max = 0;
		for (int i = 0; i < waveform.length; i++)
		{
			avg += Math.abs(waveform[i]);
			if (max <= Math.abs(waveform[i]))
			max = Math.abs(waveform[i]);
		}
		// The integer division runs before the doubling, so the remainder is dropped first.
		avg = avg / waveform.length * 2;
		max = max * 2;

		try
		{
			synchronized (m_callbacks)
			{                                                                                                      
				int N = m_callbacks.beginBroadcast();
				for (int i = 0; i < N; i++)
				{
					IPlayerServiceCallbacks c = m_callbacks.getBroadcastItem(i);
					c.actualAmplitude(avg, max);
				}
				m_callbacks.finishBroadcast();
			}
		} catch (RemoteException e)
		{
			Log.e(TAG, "", e);
		}
	}

}
