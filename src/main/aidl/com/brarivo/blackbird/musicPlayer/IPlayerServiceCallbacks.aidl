package com.brarivo.blackbird.musicPlayer;

import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.Spectrum;

oneway interface IPlayerServiceCallbacks {
	void updatePosition(long position);
	void startPlay(in Song song);
	void stopPlaying();
	void pausePlaying();
	void seekFinish();
	void playListChange();
	void playListChangePosition(int currentSongPosition);
	void actualAmplitude(int avg, int max);
	void onVisualiserFFT(in Spectrum spectrum);
}
