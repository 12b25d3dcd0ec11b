package com.brarivo.blackbird.musicPlayer;

import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.shadows.ShadowEnvironment;

/** Test audio: silent WAV files tagged with jaudiotagger. */
public class Songs {
	static {
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
	}

	/** A folder on the mounted external storage. */
	public static File folder(String name) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), name);
		dir.mkdirs();
		return dir;
	}

	/** A silent mono WAV of the given length, tagged with title, artist and album. */
	public static File wav(File dir, String fileName, String title, String artist, String album, int seconds)
			throws Exception {
		int rate = 8000;
		int samples = rate * seconds;
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
				.putShort((short) 1).putShort((short) 8);
		header.put("data".getBytes()).putInt(samples);
		File file = new File(dir, fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(header.array());
			byte[] silence = new byte[samples];
			java.util.Arrays.fill(silence, (byte) 128);
			out.write(silence);
		}
		AudioFile audio = AudioFileIO.read(file);
		Tag tag = audio.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, album);
		audio.commit();
		return file;
	}

	/** A silent MP3 of the given length, with no tags: frames of 128 kbit/s at 44.1 kHz. */
	public static File mp3(File dir, String fileName, int seconds) throws Exception {
		File file = new File(dir, fileName);
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0x64;
		try (FileOutputStream out = new FileOutputStream(file)) {
			for (int i = 0; i < seconds * 44100 / 1152 + 1; i++) {
				out.write(frame);
			}
		}
		return file;
	}

	/** Waits until the playlist's background tag reading has named every song. */
	public static void awaitTags(Playlist playlist) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			boolean named = true;
			for (Song s : playlist.songs) {
				named &= s.getDuration() > 0;
			}
			PlayerHost.idle();
			if (named) {
				return;
			}
			Thread.sleep(25);
		}
		fail("tags not read");
	}
}
