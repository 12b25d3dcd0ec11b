package com.brarivo.blackbird.musicPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Map;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of running the player under Robolectric, as Android would: PlayerService is
 * created and bound when the activity binds it (Robolectric's real bound services), started
 * intents reach the running service, and the MediaPlayer learns each file's length from the file.
 */
public class PlayerHost {
	private static int startId;

	/** Starts the launcher activity through create, start and resume, with the service bound. */
	public static ActivityController<PlayerActivity> start(Intent intent) {
		System.setProperty("robolectric.bindRealServices", "true");
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String path = ReflectionHelpers.getField(dataSource, "dataSource");
			try {
				int seconds = AudioFileIO.read(new File(path)).getAudioHeader().getTrackLength();
				return new ShadowMediaPlayer.MediaInfo(Math.max(seconds, 1) * 1000, 0);
			} catch (Exception e) {
				throw new IllegalArgumentException(path, e);
			}
		});
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent)
				.create().start().resume().visible();
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The running PlayerService, or null when none is bound. */
	public static PlayerService service() {
		Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
				"realBoundServices");
		Map<?, ?> records = ReflectionHelpers.getField(bound, "records");
		for (Object record : records.values()) {
			return ReflectionHelpers.getField(record, "service");
		}
		return null;
	}

	/** Stops what a test left playing, so that the service's position thread ends. */
	public static void stopPlayback() throws Exception {
		if (service() != null) {
			service().stop();
		}
	}

	/** Hands the intents sent with startService to the running service, as Android does. */
	public static void deliverStartedServices() {
		idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.hasExtra(PlayerService.EXTRA_ACTION)) {
				service().onStartCommand(intent, 0, ++startId);
			}
		}
		idle();
	}
}
