package com.brarivo.blackbird.fileChooser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.brarivo.blackbird.musicPlayer.Playlist;

/**
 * The player's file chooser: several audio files or whole folders, of the types the playlist
 * takes, starting in the external storage folder.
 */
public class FileChooserActivity extends eu.brarivo.ui.filebrowser.FileChooserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent i = getIntent();
		i.putExtra(IN_EXTRA_SELECT_MODE, MODE_SELECT_MULTI_FILE | MODE_SELECT_SINGLE_DIR);
		i.putExtra(IN_EXTRA_FILES_EXT_STRING_ARR, Playlist.SONG_EXTENSIONS);
		i.putExtra(IN_EXTRA_START_URL, Environment.getExternalStorageDirectory().getAbsolutePath());
		super.onCreate(savedInstanceState);
	}
}
