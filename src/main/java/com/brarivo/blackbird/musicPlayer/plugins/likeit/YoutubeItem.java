/*
 * Holds one search result's id, title, description and thumbnail address, and builds both the full
 * and the short watch link from the id alone.
 */
package com.brarivo.blackbird.musicPlayer.plugins.likeit;

/**
 * One video found on YouTube for a song.
 */
public class YoutubeItem {
	String title;
	String thumbUrl;
	String description;
	String videoId;

	public YoutubeItem(String videoId, String title, String description, String thumbUrl) {
		this.videoId = videoId;
		this.title = title;
		this.description = description;
		this.thumbUrl = thumbUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getVideoUrl() {
		return "http://www.youtube.com/watch?v=" + videoId;
	}

	public String getVideoShortUrl() {
		return "http://youtu.be/" + videoId;
	}
}
