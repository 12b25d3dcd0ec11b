/*
 * Shows lyrics for the current song in a gallery panel. A playlist change while the panel is
 * visible, or selecting the panel, calls changeSong, which starts a DownloadLyricTask unless that
 * song's key was the last one started. The task checks the in-memory map, then a file in a private
 * directory, then the network: first the `youtube` method, then a JSON lyrics API. It stores any
 * found text in both caches. The task's pre and post hooks drive preUpdateUI and postUpdateUI,
 * which touch views only while hasGui is set. The refresh menu item drops both cached copies and
 * forces a new download.
 */
package com.brarivo.blackbird.musicPlayer.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarivo.blackbird.R;
import com.brarivo.blackbird.musicPlayer.Song;
import com.brarivo.blackbird.musicPlayer.plugins.likeit.YoutubeDownloader;
import com.brarivo.blackbird.musicPlayer.plugins.likeit.YoutubeItem;
import com.brarivo.blackbird.musicPlayer.settings.SettingsItem;
import com.brarivo.blackbird.util.Util;

import eu.brarivo.ui.Skin;
import eu.brarivo.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsPlugin extends PluginWithGalleryView {
	final public static String TAG = "LyricsPlugin";
	/**
	 * Passed to Skin.getProperties along with R.layout.lyric_layout when the gallery view is
	 * inflated.
	 */
	public static final int SKIN_LAYOUT = 46564;

	// read and written by the download tasks as well as by Refresh
	Map<String, Spanned> cache = Collections.synchronizedMap(new HashMap<String, Spanned>());
	/**
	 * Last song passed to onPlayer. changeSong, both UI hooks and refresh dereference it, so
	 * onPlayer must have run before any of them.
	 */
	Song song;
	/**
	 * Text shown by postUpdateUI; null there means no result and is replaced by the no-result
	 * message.
	 */
	Spanned lyric;
	File cacheDir;
	static private final int refresh = 5434164;
	static private final int OK = 0;
	/**
	 * Both error codes are string resource ids, so postUpdateUI can pass serverError straight to
	 * setText; OK is 0.
	 */
	static private final int NO_CONNECTION = R.string.no_network;
	static private final int SERVER_ERROR = R.string.plugin_lyrics_server_error;
	/**
	 * Key of the song whose download changeSong last started; a song with the same key starts no
	 * new task until refresh resets this.
	 */
	private String lastHash = "";
	TextView title;
	TextView text;
	ImageView warningIcon = null;
	TextView warmingReason;
	/**
	 * Written by the download task and by lyricsDotWikiaDotCom, then read by postUpdateUI.
	 */
	int serverError = OK;
	ProgressBar progressBar;
	
	
	@Override
	public void onPlayer(int type, Song song) {
		this.song = song;
		// Other event types only store the song; they start no download.
		if (isVisible() && type == CHANGE_PLAYLIST)
			changeSong();
	}

	private void changeSong() {
		if (song.isEmpty()) {
			lyric = null;
			updateUI();
		} 		
		else if (!lastHash.equals(song.toUrlProperString())) {
			// A superseded task keeps running and still fills the caches, but with updateUi false
			// it no longer writes to lyric or the views.
			if (task!=null){
				task.updateUi = false;				
			}
			task = new DownloadLyricTask(song);
			task.execute();
			// The key is recorded once the task has started, so repeated calls for the same song
			// start no second task.
			lastHash = song.toUrlProperString();
		}
	}

	@Override
	public int getTitle() {
		return R.string.plugin_lyrics_title;
	}

	@Override
	public void perform(View view, Activity context) {
	}

	@Override
	protected void setSettingsPrivate(int id, Object value) {
	}

	@Override
	protected int arePrerequisitesFulfilled() {
		return(0);
	}

	@Override
	public void createSettingsItem(ArrayList<SettingsItem> itms) {
	}

	@Override
	public boolean integrateToActionBar() {
		return false;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_lyric;		
	}
	
	@Override
	public View getViewForPluginGallery(Context context,ViewGroup parent) {
		Log.i(TAG, "create gallery view ");
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pluginView = mInflater.inflate(Skin.getCurrentSkin().getProperties(this, SKIN_LAYOUT, R.layout.lyric_layout), null);
		
		title = (TextView) pluginView.findViewById(R.id.lyric_title);
		text = (TextView) pluginView.findViewById(R.id.lyric_text);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		warningIcon = (ImageView) pluginView.findViewById(R.id.lyric_warming_ic);
		warningIcon.setVisibility(View.INVISIBLE);
		warmingReason = (TextView)  pluginView.findViewById(R.id.lyric_warming_text);
		progressBar = (ProgressBar) pluginView.findViewById(R.id.lyric_progressbar);
		// onPlayer is given type 0 here, so changeSong runs only if CHANGE_PLAYLIST equals 0.
		if (song != null)
		onPlayer(0, song);
		return pluginView;
	}
	
	@Override
	protected void onCreate() {
		super.onCreate();
		// Each cached lyric is a file in this directory, named by the song's toUrlProperString
		// key.
		cacheDir = context.getDir("lyrics", Context.MODE_PRIVATE);
	}

	
	DownloadLyricTask task;

	@Override
	public void postUpdateUI() {
		// A task can finish before the gallery view exists, so without views there is nothing to
		// update.
		if (!hasGui)
			return;
		// Any non-null lyric clears a leftover error, so the text branch below is taken.
		if (lyric == null)
			lyric = Html.fromHtml(context.getResources().getString(
					R.string.plugin_lyrics_no_result));
		else
			serverError = OK;

		// For the error cases the lyric text stays as preUpdateUI cleared it; only the reason text
		// and warning icon are shown.
		switch (serverError) {
		case OK:
			text.setText(lyric);
			break;
		case NO_CONNECTION:
		case SERVER_ERROR:
			warmingReason.setText(serverError);
			warningIcon.setVisibility(View.VISIBLE);
		}
		title.setText(song.getName());
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Keeps its own song, so a later onPlayer does not change which key this task fetches or
	 * caches.
	 */
	private class DownloadLyricTask extends AsyncTask<Void, Void, Spanned> {
		Song song;
		Spanned result;
		boolean updateUi = true;

		public DownloadLyricTask(Song song) {
			this.song = song;
		}

		@Override
		protected void onPostExecute(Spanned result) {
			if (updateUi){
				lyric = result;
				postUpdateUI();
			}
		}

		@Override
		protected void onPreExecute() {
			preUpdateUI();
		}
		
		private boolean fsCacheContainsKey(String key){
			File f = new File(cacheDir, key);
			return(f.exists());
		}
		
		/**
		 * readUTF mirrors the writeUTF in doInBackground. It returns null when the file is missing
		 * or cannot be read.
		 */
		private String fsCacheGetText(String key){
			File f = new File(cacheDir, key);
			String text = null;
			if (f.exists()){
				try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
					text = dis.readUTF();
				} catch (IOException e) {
					Log.e(TAG, "Error: read lyric from cache", e);
				}
			}
			return(text);
			
		}

		@Override
		protected Spanned doInBackground(Void... params) {
			// The same key names the map entry, the cache file and lastHash.
			String cacheHash = song.toUrlProperString();
			String cachedText;

			// For an empty song nothing is looked up, and the result stays null.
			if (!song.isEmpty()) {
				if (cache.containsKey(cacheHash)) {
					// if lyric is cached.
					result = cache.get(cacheHash);
					Log.d(TAG, "lyric found in cache hash:"+cacheHash);
				} else if (fsCacheContainsKey(cacheHash) && (cachedText = fsCacheGetText(cacheHash)) != null) {
					// if lyric is cached on file system; a file that can't be read is downloaded anew
					result = new SpannableString(cachedText);
					
					cache.put(cacheHash, result); // put to hash cache
					Log.d(TAG, "lyric found in filesystem cache hash:"+cacheHash);
				} else {
					try {
						// Cleared before each network attempt, so an earlier error does not
						// persist after a successful download.
						serverError = OK;
						 if (!Util.isNetworkAvailable(context,useMobileConnection)) {// no connection
							serverError = NO_CONNECTION;
						} else {
							Log.i(TAG, "lyric download");
						 	try {
						 		// Any exception from this source is only logged, and the JSON API
						 		// is tried next.
						 		result = youtube(song);
							} catch (Exception e) {
								Log.i(TAG, "youtube error");
							}
							if (result==null)
							result = lyricsDotWikiaDotCom(song);
							Log.d(TAG, ""+result);
						}
						// Only found lyrics are cached, so a song with no result is looked up
						// again the next time.
						if (result != null) {
							DataOutputStream dos = null;
							try {
								File f = new File(cacheDir, cacheHash);
								dos = new DataOutputStream(new FileOutputStream(f));
								// Only the plain text is stored, so links and formatting are lost;
								// a file hit comes back as an unstyled SpannableString. Text over
								// writeUTF's 65535-byte limit throws an IOException, which is
								// logged.
								dos.writeUTF(result.toString());
							} catch (IOException e) {
								Log.e(TAG, "Error: save lyric to filesystem cache");
							}finally{
								// An IOException from close propagates to the outer catch and sets
								// SERVER_ERROR.
								if (dos != null)
									dos.close();
							}
							cache.put(cacheHash, result); // put to hash cache
							Log.d(TAG, "put lyric in to cache hash:"+cacheHash);
						}

					} catch (IOException e) {
						Log.e(TAG, "", e);
						serverError = SERVER_ERROR;
					}
				}
			}
			return result;
		}
	}

	/**
	 * Builds the query from the artist and song URL forms, strips the leading "song = " so the
	 * body parses as JSON, and returns null for "Not found". Otherwise it appends a "see more"
	 * link to the returned url and renders the result as HTML. A missing key is treated as no
	 * result. An unparsable body sets SERVER_ERROR. Download IOExceptions propagate to the caller.
	 */
	private Spanned lyricsDotWikiaDotCom(Song song) throws IOException {
		try {					
			URL url = new URL("http://lyrics.wikia.com/api.php?func=getSong&artist="+ song.getAuthorForUrl() + "&song="+ song.getNameForUrl()+"&fmt=json");
			String responce = Util.downloadString(url);
			responce = responce.replaceFirst("song = ", "");
			JSONObject json = new JSONObject(responce);
			try {
				String lyrics = json.getString("lyrics");
				String urlToText = json.getString("url");
				if (lyrics.equals("Not found")) lyrics = null;
				else lyrics += " <a href=\"" + urlToText + "\">see more</a>";
				return lyrics!=null?Html.fromHtml(lyrics):null; 
			} catch (JSONException e) {
				Log.i(TAG, "no results", e);  // no result
			}
		} catch (JSONException ex) {
			Log.e(TAG, "", ex); // server error
			serverError = SERVER_ERROR;
		} catch (MalformedURLException ex) {
			Log.e(TAG, "", ex);
		}
		return null;
	}

	/**
	 * Reads the whole response and returns the text between the first "<Lyric>" and the next '<'.
	 * For example, "<Lyric>abc</Lyric>" gives "abc". It uses the song field, not a parameter. Any
	 * exception other than MalformedURLException is swallowed, and null is returned.
	 */
	private Spanned apiDotChartlyricsDotCom() {

		try {					
			URL url = new URL("http://api.chartlyrics.com/apiv1.asmx/SearchLyricDirect?artist="+ song.getAuthorForUrl() + "&song="+ song.getNameForUrl());
			URLConnection connection = url.openConnection();
			Log.i(TAG,"Url:"+url);

			StringBuilder builder = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			for (String line = null; (line = in.readLine()) != null;) 
				builder.append(line);

			String responce = builder.toString();
			Log.i(TAG,"responce:"+responce);
			String lyricTag = "<Lyric>";
			int start = responce.indexOf(lyricTag);
			if (start == -1)
				return null; // no result
			int end = responce.indexOf('<', start + 1);
			String result = responce.substring(start + lyricTag.length(), end);
			return Html.fromHtml(result);
		} catch (MalformedURLException e) {
			Log.e(TAG, "", e);
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Asks YoutubeDownloader for one item. For the first description containing "Lyrics:", it
	 * returns what follows that 7-character marker, parsed as HTML; for example, "x Lyrics: la"
	 * gives " la".
	 */
	private Spanned youtube(Song song) throws JSONException {

		ArrayList<YoutubeItem> itms = YoutubeDownloader.downloadItems(song, 1);
		for (YoutubeItem item:itms){
			String desc = item.getDescription();
			int pos = desc.indexOf("Lyrics:");
			if (pos!=-1)
				return(Html.fromHtml(desc.substring(pos+7)));
		}
		return null;
	}

	@Override
	public void preUpdateUI() {
		if (!hasGui)
			return;
		text.setText("");
		warmingReason.setText("");
		// Shows the new song's title at once, while the download is still running.
		title.setText(song.getName());
		progressBar.setVisibility(View.VISIBLE);
		warningIcon.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onSelected(boolean selected) {
		if (selected)
			changeSong();
	}

	@Override
	public void onMenuCreate(Menu menu) {
		menu.add(0, refresh, 1, R.string.plugin_lyric_refresh);
		// The icon goes to the last item in the menu, which is the one just added.
		menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_menu_rotate);
	}

	@Override
	public void onMenuItemSelected(int id) {
		switch (id) {
		case refresh:
			// Removes the memory and file copies and clears lastHash, so changeSong downloads
			// again even for the same song.
			String cacheHash = song.toUrlProperString();
			cache.remove(cacheHash);
			File f = new File(cacheDir, cacheHash);
			if (f.exists()) f.delete();
			lastHash = "";
			changeSong();
			break;
		}
	}

	@Override
	protected Direction getOrder() {
		return Direction.right;
	}
}
