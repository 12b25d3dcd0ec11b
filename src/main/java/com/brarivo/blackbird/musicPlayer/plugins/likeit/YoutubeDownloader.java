package com.brarivo.blackbird.musicPlayer.plugins.likeit;

import android.os.Handler;

import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.util.Util;

import eu.brarivo.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches YouTube's video feed for a song's author and name. As a Runnable it fills the given
 * list off the UI thread and then messages the handler.
 */
public class YoutubeDownloader implements Runnable {
	private static final String TAG = "YoutubeDownloader";
	static final int MAX_RESULTS = 10;
	Song song;
	Handler handler;
	ArrayList<YoutubeItem> itms;

	public YoutubeDownloader(Song song, Handler handler, ArrayList<YoutubeItem> itms) {
		this.song = song;
		this.handler = handler;
		this.itms = itms;
	}

	public void run() {
		try {
			itms.addAll(downloadItems(song, MAX_RESULTS));
		} catch (JSONException e) {
			Log.e(TAG, "", e);
		}
		handler.sendEmptyMessage(0);
	}

	/**
	 * Returns at most max videos; none when the feed can't be read.
	 */
	public static ArrayList<YoutubeItem> downloadItems(Song song, int max) throws JSONException {
		ArrayList<YoutubeItem> result = new ArrayList<YoutubeItem>();
		String response;
		try {
			URL url = new URL("http://gdata.youtube.com/feeds/api/videos?q="
					+ URLEncoder.encode(song.getAuthor() + " " + song.getName(), "UTF-8")
					+ "&max-results=" + max + "&v=2&alt=jsonc");
			response = Util.downloadString(url);
		} catch (IOException e) {
			Log.e(TAG, "", e);
			return result;
		}
		JSONArray items = new JSONObject(response).getJSONObject("data").optJSONArray("items");
		for (int i = 0; items != null && i < items.length() && i < max; i++) {
			JSONObject video = items.getJSONObject(i);
			result.add(new YoutubeItem(video.getString("id"), video.getString("title"),
					video.optString("description"), video.getJSONObject("thumbnail").getString("sqDefault")));
		}
		return result;
	}
}
