/*
 * Models one audio track for the player: a file path with title, artist, album, duration in ms,
 * cover files and a played flag. The path constructor takes the title from the file name and the
 * artist and album from string resources of the static context, so setContext must run before any
 * Song is built from a path. extractInfoFromID3_jAudioTagger then overwrites these fields from the
 * file's tags. Songs pass between components as Parcelables, and writeToParcel and the Parcel
 * constructor handle the fields in one fixed order. An empty name marks the placeholder that
 * getEmptySong returns.
 */
package com.brarivo.blackbird.musicPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;

import com.brarivo.blackbird.R;

import eu.brarivo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

public class Song implements Parcelable {

	static final String TAG = "com.brarivo.Song";
	private File file;
	/** all known covers for song */
	File[] coverFiles = {};
	long duration = 0;// in ms

	private String author = "unknow";
	private String name = "unknow";
	private String album = "";

	private boolean isPlayed = false;// should be update when song was added
	// into playlist

	static MediaPlayer mp = new MediaPlayer();

	/**
	 * Reads fields in exactly the order writeToParcel writes them: path, cover path list,
	 * duration, author, name, played byte, album. Changing one side without the other assigns
	 * values to the wrong fields.
	 */
	public Song(Parcel p) {
		file = new File(p.readString());
		Vector<String> files = new Vector<String>();
		p.readStringList(files);
		coverFiles = new File[files.size()];
		int i = 0;
		for (String fileName : files) {
			coverFiles[i] = new File(fileName);
			i++;
		}

		duration = p.readLong();
		author = p.readString();
		name = p.readString();
		// The played flag travels as a byte, and any nonzero value means true.
		isPlayed = p.readByte() != 0;
		album = p.readString();
	}

	/**
	 * set basic song info (without title, album... ) <br/>
	 * - name<br/>
	 * - isPlayed
	 */
	public Song(String path) {
		file = new File(path);
		// The title is the file name up to its first dot, so track.01.mp3 gives track. A name that
		// starts with a dot gives an empty title, which isEmpty treats as the empty song.
		name = file.getName().split("\\.")[0];
		isPlayed = false;
		// Reads from the static context set through setContext; if none has been set, this line
		// throws a NullPointerException.
		author = context.getString(R.string.song_unknown_author);
		album = context.getString(R.string.song_unknown_album);
	}

	@Override
	public String toString() {
		return (name + "-" + author + "-" + album);
	}

	/**
	 * Turns spaces into '+' and joins name, author and album with '+'. For example, My Song, A B
	 * and Live give My+Song+A+B+Live.
	 */
	public String toUrlProperString() {
		return (name.replace(" ", "+") + "+" + author.replace(" ", "+") + "+" + album
				.replace(" ", "+"));
	}

	/**
	 * return empty song with flag isEmpty set on true
	 */
	public static Song getEmptySong() {
		// An empty path already gives an empty title; setting the name explicitly keeps isEmpty
		// true.
		Song song = new Song("");
		song.name = "";
		song.isPlayed = false;

		return song;
	}

    /**
     * this method allows to set song properties
     */
    private void setInfo(String name, String author, String album) {
        // Empty tag values fall back: the title to the file name before its first dot, and the
        // author and album to the unknown strings.
        this.name = name.equals("") ? this.file.getName().split("\\.")[0] : name;
        this.author = author.equals("") ? context.getString(R.string.song_unknown_author) : author;
        this.album = album.equals("") ? context.getString(R.string.song_unknown_album) : album;
    }

    /**
     * use jAudioTagger library to extract info
     */
    public void extractInfoFromID3_jAudioTagger() {
        Log.d(TAG, "extraction extended info from " + file);

        try {
            AudioFile f = AudioFileIO.read(file);
            AudioHeader ah = f.getAudioHeader();
            // The header length is in whole seconds, and multiplying by 1000 gives ms, so 215
            // becomes 215000.
            duration = ah.getTrackLength() * 1000;
            // A file without tags gets an empty one, so the defaults below fill in.
            Tag tag = f.getTagOrCreateDefault();
            setInfo(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM));
            // Returning here skips the fallback below, which runs only after one of the caught
            // read or tag errors.
            return;
        } catch (CannotReadException e) {
            Log.e(TAG, file + " error", e);
        } catch (IOException e) {
            Log.e(TAG, file + " error", e);
        } catch (TagException e) {
            Log.e(TAG, file + " error", e);
        } catch (ReadOnlyFileException e) {
            Log.e(TAG, file + " error", e);
        } catch (InvalidAudioFrameException e) {
            Log.e(TAG, file + " error", e);
        }

        setInfo("", "", "");
    }

	public Song(File song) {
		this(song.getAbsolutePath());
	}

	public String getName() {
		return name;
	}

	public String getNameForUrl() {
		return name.replace(' ', '+');
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorForUrl() {
		return author.replace(' ', '+');
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public long getDuration() {
		return duration;
	}

	public boolean isPlayed() {
		return isPlayed;
	}

	public boolean isEmpty() {
		return name.equals("");
	}

	public void setPlayed(boolean isPlayed) {
		this.isPlayed = isPlayed;
	}

	public String getAlbum() {
		return album;
	}

	/**
	 * Wraps the index around the cover list, so with 3 covers i = 4 picks index 1. Returns null
	 * when there are no covers.
	 */
	public String getCover(int i) {
		if (coverFiles != null) {
			if (coverFiles.length != 0)
				return coverFiles[i % coverFiles.length].getAbsolutePath();
			else
				return null;
		} else
			return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(file.getAbsolutePath());
		Vector<String> files = new Vector<String>();
		// Only the cover paths are sent; the Parcel constructor rebuilds File objects from them.
		for (int i = 0; i < coverFiles.length; i++) {
			files.add(coverFiles[i].getAbsolutePath());
		}
		dest.writeStringList(files);
		dest.writeLong(duration);
		dest.writeString(author);
		dest.writeString(name);
		dest.writeByte((byte) (isPlayed ? 1 : 0));
		dest.writeString(album);
	}

	/**
	 * The Parcelable contract requires this creator for unmarshalling; it builds each Song through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel in) {
			return new Song(in);
		}

		public Song[] newArray(int size) {
			return new Song[size];
		}
	};

	/**
	 * Shared by all Song instances for resource lookups, and must be set via setContext before
	 * songs are built from paths.
	 */
	static private Context context = null;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}

}
