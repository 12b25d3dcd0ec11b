/*
 * Holds the player's ordered song list and a current index, and moves that index according to one
 * of four play modes, using each song's played flag to track random picks. Songs come from folders
 * or single files. Each change notifies the PlayerService and saves the list to a private settings
 * file as a marshalled Parcel followed by four bytes of index. loadPlaylistFromSettings reverses
 * this, and the player field must be set before any method that notifies or saves is called. After
 * songs are added, a background thread reads ID3 tags while the list keeps working, and saving is
 * synchronized because both threads save.
 */
package com.brarivo.blackbird.musicPlayer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.util.FilenameComparator;
import com.brarivo.blackbird.util.FilenameExtFilter;
import com.brarivo.blackbird.util.Util;

import eu.brarivo.ui.Skin;
import eu.brarivo.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

public class Playlist implements Parcelable {
    static final String TAG = "Playlist";
    /**
     * Shared by every instance and overwritten by init with the current skin's icons, indexed by
     * the PLAY_MODE constants below.
     */
    static int[] PLAY_MODE_ICON_RES = {
            R.drawable.ic_playmode_normal,
            R.drawable.ic_playmode_continual,
            R.drawable.ic_playmode_random,
            R.drawable.ic_playmode_continual_random
    };
    static final int PLAY_MODE_NORMAL = 0;
    static final int PLAY_MODE_CONTINUAL = 1;
    static final int PLAY_MODE_RANDOM = 2;
    static final int PLAY_MODE_CONTINUAL_RANDOM = 3;
    static final String SETTINGS = "plalistsettings";
    public static final String[] SONG_EXTENSIONS = {"mp3", "wav", "ogg", "mp4", "m4a"};
    /**
     * Cover images for single files and reloaded songs; addFolderPrivate uses its own jpg-only
     * filter instead.
     */
    FilenameExtFilter coverFilter = new FilenameExtFilter("jpg", "png", "jpeg");
    Vector<Song> songs = new Vector<Song>();
    /**
     * Index of the current song, kept within the list by the move methods and removeSong; it is
     * not part of the parcel and is saved separately.
     */
    int idx = 0;
    private final FilenameComparator filenameComparator = new FilenameComparator();
    int mode = PLAY_MODE_NORMAL;
    Random ran = new Random(System.currentTimeMillis());
    /**
     * Re-runs init on a skin change so the shared icon array follows the new skin.
     */
    Skin.OnSkinChangeListener skinListener = new Skin.OnSkinChangeListener() {

        public void onSkinChange(String skinName) {
            init();
        }
    };
    PlayerService player;

    public Playlist() {
        init();
    }

    /**
     * Rebuilds only the songs; idx, mode and player keep their defaults, and init is not called.
     */
    public Playlist(Parcel in) {
        Parcelable[] parcelables = in.readParcelableArray(getClass().getClassLoader());
        songs.clear();
        for (int i = 0; i < parcelables.length; i++) {
            songs.add((Song) parcelables[i]);
        }
    }

    public Playlist(PlayerService player) {
        this.player = player;
        init();
    }

    /**
     * Each slot falls back to its built-in drawable when the skin defines no value for that mode.
     */
    private void init() {
        Skin skin = Skin.getCurrentSkin();
        Skin.addSkinChangeListener(skinListener);
        PLAY_MODE_ICON_RES[PLAY_MODE_NORMAL] = skin.getProperties(this, PLAY_MODE_NORMAL, R.drawable.ic_playmode_normal);
        PLAY_MODE_ICON_RES[PLAY_MODE_CONTINUAL] = skin.getProperties(this, PLAY_MODE_CONTINUAL, R.drawable.ic_playmode_continual);
        PLAY_MODE_ICON_RES[PLAY_MODE_RANDOM] = skin.getProperties(this, PLAY_MODE_RANDOM, R.drawable.ic_playmode_random);
        PLAY_MODE_ICON_RES[PLAY_MODE_CONTINUAL_RANDOM] = skin.getProperties(this, PLAY_MODE_CONTINUAL_RANDOM, R.drawable.ic_playmode_continual_random);
    }

    /**
     * The player is stopped first, so a failed stop is only logged and the list is still cleared
     * and saved.
     */
    public void clear() {
        try {
            player.stop();
        } catch (RemoteException e) {
            Log.e(TAG, "", e);
        }
        songs.clear();
        idx = 0;
        player.sendPlaylistChangeEvent();
        savePlaylistToSettings();
    }

    /**
     * Sequential modes report position, for example idx 2 of 5 songs gives 3 * 100 / 5 = 60;
     * random modes report the share of songs already played, for example 2 of 8 gives 25.
     */
    public float getProgress() {
        boolean normal = mode == PLAY_MODE_NORMAL || mode == PLAY_MODE_CONTINUAL;
        if (normal) {
            return (idx + 1) * 100f / songs.size();
        } else {
            int prog = 0;
            for (Song s : songs) {
                if (s.isPlayed()) {
                    prog++;
                }
            }
            return prog * 100f / songs.size();
        }
    }

    /**
     * Marks the song at idx as played, notifies and saves, then returns the move flag unchanged.
     * When idx is out of range it does none of this and returns false. Callers pass false to
     * record the current song again without reporting a move.
     */
    private boolean moveToSong(boolean move) {
        if (songs.size() <= idx) {
            move = false;
        } else if (songs.size() == 0) {
            move = false;
        } else {
            songs.elementAt(idx).setPlayed(true);
            player.sendPlaylistChangePositionEvent(idx);
            savePlaylistToSettings();
        }
        return move;
    }

    /**
     * Collects the positions of unplayed songs and picks one uniformly, so each song plays once
     * per round; -1 means every song is played.
     */
    private int getRandomIdx() {
        Vector<Integer> ids = new Vector<Integer>();
        int i = 0;
        for (Song s : songs) {
            if (!s.isPlayed()) {
                ids.add(i);
            }
            i++;
        }

        return ids.size() == 0 ? -1 : ids.elementAt(ran.nextInt(ids.size()));

    }

    public boolean moveToNextSong() {
        int id;
        boolean move = false;
        switch (mode) {
            case PLAY_MODE_NORMAL:
                // At the end of the list the index stays on the last song, which is recorded
                // again, and false tells the caller that playback should stop.
                idx++;
                if (idx >= songs.size()) {
                    idx = songs.size() - 1;
                    move |= moveToSong(false);
                } else {
                    move |= moveToSong(true);
                }
                break;
            case PLAY_MODE_CONTINUAL:
                idx++;
                // Wraps from the last song to the first, so this mode reports a move whenever idx
                // is in range.
                if (idx >= songs.size()) {
                    idx = 0;
                }
                move |= moveToSong(true);
                break;

            case PLAY_MODE_RANDOM:
                id = getRandomIdx();
                // Once a round is complete, all flags are cleared and false is returned without
                // choosing a new song.
                if (id < 0) {
                    for (Song s : songs) {
                        s.setPlayed(false);
                    }
                    move |= moveToSong(false);
                } else {
                    idx = id;
                    move |= moveToSong(true);
                }
                break;
            case PLAY_MODE_CONTINUAL_RANDOM:
                id = getRandomIdx();
                if (id < 0) {
                    for (Song s : songs) {
                        s.setPlayed(false);
                    }
                    // Clears the flags and draws again at once, so playback goes on into a new
                    // round.
                    id = getRandomIdx();
                }
                idx = id;
                move |= moveToSong(true);
                break;
        }
        return move;
    }

    /**
     * A position past the end clamps to the last song, returns false and sends no event; otherwise
     * it behaves like moveToSong(true).
     */
    public boolean moveTo(int position) {
        boolean move = false;
        idx = position;
        if (idx >= songs.size()) {
            idx = songs.size() - 1;
        } else {
            move = true;
            songs.elementAt(idx).setPlayed(true);
            player.sendPlaylistChangePositionEvent(idx);
            savePlaylistToSettings();
        }
        return move;
    }

    public boolean moveToPrevSong() {
        int id;
        boolean move = false;
        switch (mode) {
            case PLAY_MODE_NORMAL:
                idx--;
                if (idx < 0) {
                    idx = 0;
                    move |= moveToSong(false);
                } else {
                    move |= moveToSong(true);
                }
                break;
            case PLAY_MODE_CONTINUAL:
                idx--;
                if (idx < 0) {
                    idx = songs.size() - 1;
                }
                move |= moveToSong(true);
                break;

            // Both random modes pick a random unplayed song here too, so "previous" is another
            // random choice, not the song played before.
            case PLAY_MODE_RANDOM:
                id = getRandomIdx();
                if (id < 0) {
                    for (Song s : songs) {
                        s.setPlayed(false);
                    }
                    move |= moveToSong(false);
                } else {
                    idx = id;
                    move |= moveToSong(true);
                }
                break;
            case PLAY_MODE_CONTINUAL_RANDOM:
                id = getRandomIdx();
                if (id < 0) {
                    for (Song s : songs) {
                        s.setPlayed(false);
                    }
                    id = getRandomIdx();
                }
                idx = id;
                move |= moveToSong(true);
                break;
        }
        return move;
    }

    public Song getCurrentSong() {
        // An empty list gives Song.getEmptySong() instead of an index lookup.
        return songs.size() == 0 ? Song.getEmptySong() : songs.elementAt(idx);
    }

    public int getCurrentSongIdx() {
        return idx;
    }

    public int getSongCount() {
        return songs.size();
    }

    /**
     * Returns how many songs were appended, counting nested folders, so postAddingAction knows how
     * many are new.
     */
    private int addFolderPrivate(File dir) {
        int result = 0;
        if (!dir.isDirectory()) {
            return result;
        }

        File coverFiles[] = dir.listFiles(new FilenameExtFilter("jpg"));
        File files[] = dir.listFiles(new FilenameExtFilter(SONG_EXTENSIONS, true, false));
        // a folder that can't be read adds nothing
        if (files == null) {
            return result;
        }

        // Sorting before the loop fixes the order in which songs and nested folders are appended.
        Arrays.sort(files, filenameComparator);

        for (int i = 0; i < files.length; i++) {
            // Directories passed by the filter are walked depth-first, in sorted order, among the
            // files.
            if (files[i].isDirectory()) {
                result += addFolderPrivate(files[i]);
            } else {
                result++;
                Song newSong = new Song(files[i]);
                // Each song from this folder gets the folder's own jpg covers.
                newSong.coverFiles = coverFiles;
                songs.add(newSong);
            }
        }
        return result;
    }

    public void removeSong(int idx) {
        if (idx < 0 | idx >= songs.size()) {
            return;
        }
        // Only removing the playing song stops playback.
        if (idx == getCurrentSongIdx()) {
            try {
                player.stop();
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }
        songs.remove(idx);
        // the current song keeps its place; removing the last one makes the new last current
        if (idx < this.idx || this.idx >= songs.size()) {
            // For example, with current 3: removing 1 makes it 2, so the same song stays current.
            // Removing 3 when it is the last of four also gives 2, but removing 3 with more songs
            // after it leaves 3, which is now the following song.
            this.idx = Math.max(this.idx - 1, 0);
        }
        player.sendPlaylistChangeEvent();
        savePlaylistToSettings();
    }

    /**
     * File layout: marshalled Parcel holding this playlist, then Util.intToByteArray(idx). The
     * parcel is recycled even when writing fails.
     */
    private synchronized void savePlaylistToSettings() {
        Parcel p = Parcel.obtain();
        try (FileOutputStream fos = player.openFileOutput(SETTINGS, Context.MODE_PRIVATE)) {
            p.writeValue(this);
            byte data[] = p.marshall();
            fos.write(data);
            fos.write(Util.intToByteArray(idx));
            fos.flush();
            Log.v(TAG, "Playlist was save to disk.");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "", e);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            p.recycle();
        }
    }

    /**
     * Reads in 1000-byte chunks into a list of Byte and stops after the first read that does not
     * fill the whole buffer. A read of -1 adds nothing.
     */
    private static byte[] getBytesFromFile(Context con, String fileName) throws IOException {
        try (InputStream is = con.openFileInput(fileName)) {
            File file = new File(con.getFilesDir(), fileName);

            // Get the size of the file
            long length = file.length();

            // You cannot create an array using a long type.
            // It needs to be an int type.
            // Before converting to an int type, check
            // to ensure that file is not larger than Integer.MAX_VALUE.
            if (length > Integer.MAX_VALUE) {
                return null;
            }

            byte[] bytes;

            int numRead;
            int i;
            byte[] buffer = new byte[1000];
            ArrayList<Byte> result = new ArrayList<Byte>();
            do {
                numRead = is.read(buffer);
                for (i = 0; i < numRead; i++) {
                    result.add(buffer[i]);
                }
            } while (numRead == buffer.length);

            // The input stream is closed on the way out
            bytes = new byte[result.size()];
            i = 0;
            for (Byte b : result) {
                bytes[i] = b;
                i++;
            }
            return bytes;
        }
    }

    /**
     * If the file is missing or cut off, this falls back to an empty playlist. In every case player
     * is set last, because neither constructor used here sets it.
     */
    public static Playlist loadPlaylistFromSettings(PlayerService player) {
        Log.v(TAG, "loading playlist from settings ");
        // Stays the result, an empty playlist, if anything below fails.
        Playlist result = new Playlist();
        try {
            Parcel p = Parcel.obtain();
            byte[] data = getBytesFromFile(player, SETTINGS);
            // the last 4 bytes hold the current song index
            p.unmarshall(data, 0, data.length - 4);
            p.setDataPosition(0);
            Playlist tmp = (Playlist) p.readValue(Playlist.class.getClassLoader());
            if (tmp != null) {
                result = tmp;
                // An index outside the loaded list falls back to the first song.
                result.idx = Util.byteArrayToInt(data, data.length - 4);
                if (result.idx < 0 | result.idx >= result.songs.size()) {
                    result.idx = 0;
                }
                // Covers are looked up again in each song's folder, since the files there may have
                // changed since saving.
                result.reloadingCoverFiles();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "", e);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } catch (RuntimeException e) {
            // an empty or cut-off file
            Log.e(TAG, "", e);
        }
        result.player = player;
        return result;
    }

    public void addFolder(String path) {
        File dir = new File(path);
        // The old size is the position of the first added song, because songs are only appended.
        int size = songs.size();
        int count = addFolderPrivate(dir);
        postAddingAction(size, count);
    }

    public void addFiles(String[] files) {
        int size = songs.size();
        int count = files.length;
        for (int i = 0; i < count; i++) {
            File dir = new File(files[i]).getParentFile();
            // Each file gets the covers in its own parent folder, found with coverFilter.
            File coverFiles[] = dir.listFiles(coverFilter);
            Song newSong = new Song(files[i]);
            newSong.coverFiles = coverFiles;
            songs.add(newSong);
        }
        postAddingAction(size, count);
    }

    private void postAddingAction(int firstAddedPos, int numberOfNewSongs) {
        Log.v(TAG, "Count adding songs " + numberOfNewSongs);
        player.sendPlaylistChangeEvent();
        // start the new songs if the player is stopped
        if (player.isStoped()) {
            // A stopped player moves to the first new song, and play is still called when nothing
            // was added.
            if (numberOfNewSongs > 0) {
                moveTo(firstAddedPos);
            }
            // try to play music immediately
            try {
                player.play();
            } catch (RemoteException e) {
                Log.e(TAG, "", e);
            }
        }

        // extract id3 tags of the added songs in the background
        Thread th = new Thread(new ID3TagExtractionThread(firstAddedPos));
        th.start();
        savePlaylistToSettings();
    }

    public void reloadingCoverFiles() {
        Log.v(TAG, "reloading cover files ");
        for (Song song : songs) {
            File dir = new File(song.getPath()).getParentFile();
            File coverFiles[] = dir.listFiles(coverFilter);
            song.coverFiles = coverFiles;
        }
    }

    public boolean isEmpty() {
        return songs.isEmpty();
    }

    /**
     * Any mode change starts a new round: every flag is cleared and only the current song counts
     * as played.
     */
    public void setPlayingMode(int mode) {
        this.mode = mode;
        for (Song song : songs) {
            song.setPlayed(false);
        }
        if (songs.size() != 0) {
            songs.elementAt(idx).setPlayed(true);
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the songs go into the parcel; the index is appended by savePlaylistToSettings and
        // the mode is not saved.
        Song songArray[] = songs.toArray(new Song[0]);
        dest.writeParcelableArray(songArray, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<Playlist> CREATOR
            = new Parcelable.Creator<Playlist>() {
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    /**
     * Reads tags one song at a time while the list may change, checking songs.size() again on each
     * pass. A failure on one song is logged and skipped.
     */
    private class ID3TagExtractionThread implements Runnable {
        int startIDX = 0;

        public ID3TagExtractionThread(int startIdx) {
            startIDX = startIdx;
        }

        public void run() {
            for (int i = startIDX; i < songs.size(); i++) {
                try {
                    songs.elementAt(i).extractInfoFromID3_jAudioTagger();
                    // Sends an event after each song so the list view shows new tags as they
                    // arrive.
                    player.sendPlaylistChangeEvent();
                } catch (Exception e) {
                    Log.e(TAG, "id3 tag error");
                }
                Thread.yield();
            }
            // Saves once at the end so the extracted tags are persisted.
            savePlaylistToSettings();
        }

    }
}
