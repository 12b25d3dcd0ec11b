package com.brarivo.blackbird.musicPlayer;

import com.brarivo.blackbird.musicPlayer.IPlayerServiceCallbacks;
import com.brarivo.blackbird.musicPlayer.Playlist;

interface IPlayerService {
	boolean isPlaying();
	void play();
	void nextSong();
	void prevSong();
	void pause();
	void stop();
	void registerCallback(IPlayerServiceCallbacks c);
	void unregisterCallback(IPlayerServiceCallbacks c);
	long getCurrentPosition();
	long getDuration();
	Playlist getPlaylist();
	void seekToPosition(long pos);
	boolean isStoped();
	int getAudioSession();
}
