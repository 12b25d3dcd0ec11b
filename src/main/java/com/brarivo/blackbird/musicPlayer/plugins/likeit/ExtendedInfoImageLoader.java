/*
 * Loads the thumbnail of a YoutubeItem into an ImageView, trying a RAM map first, then a file in
 * the app cache directory, then a download. Callers queue requests on the front stack, which holds
 * at most one entry per ImageView. A single LoaderThread, started by the first queued request,
 * waits on that stack and pops the newest entry. It then decodes and caches the bitmap and posts a
 * BitmapDisplayer to the view's Activity, so the view is set on the UI thread. Both caches are
 * keyed on the hash code of thumbUrl.
 */
package com.brarivo.blackbird.musicPlayer.plugins.likeit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.brarivo.blackbird.util.Util;

import eu.brarivo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ExtendedInfoImageLoader
{
	/**
	 * A queued request; its youtubeItem is overwritten if the same ImageView is requested again
	 * before the loader pops it.
	 */
	private class FrontItem
	{
		YoutubeItem youtubeItem;
		ImageView icon;
	}

	SharedPreferences settings;
	private static final String TAG = "ImageLoader";
	/**
	 * Pending requests, and also the monitor the loader waits on; pop takes the newest, so the
	 * last requested view is served first.
	 */
	Stack<FrontItem> front = new Stack<FrontItem>();

	/**
	 * Keyed by thumbUrl.hashCode(), filled by the loader thread and read by callers, which is why
	 * it is synchronized; nothing in this class removes entries.
	 */
	private Map<Integer, Bitmap> cache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());

	Context context;
	LoaderThread loaderThread = new LoaderThread();
	private File cacheDir;

	public ExtendedInfoImageLoader(Context context)
	{
		this.context = context;
		cacheDir = context.getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public void loadExtInfo(YoutubeItem it, ImageView imageView)
	{
		if (cache.containsKey(it.thumbUrl.hashCode()))
		{
			imageView.setImageBitmap(cache.get(it.thumbUrl.hashCode()));
			Log.i(TAG, "image finded in ram cache " + it.thumbUrl);
		}
		else
		{
			addRequestToFront(it, imageView);
		}
	}

	/**
	 * identify then add frontItem
	 * 
	 * 
	 * @param youtubeItem
	 * @param img
	 */
	private void addRequestToFront(YoutubeItem youtubeItem, ImageView img)
	{
		FrontItem item = null;
		
		synchronized (front)
		{
			// Views are compared by identity, so a view reused for another item keeps one entry
			// whose item is replaced, and only its latest request loads.
			for (FrontItem frontIt : front)
			{
				if (frontIt.icon == img)
				{
					item = frontIt;
					break;
				}
			}
			if (item == null)
			{
				item = new FrontItem();
				item.youtubeItem = youtubeItem;
				item.icon = img;
				front.push(item);
			}
			else
				item.youtubeItem = youtubeItem;

			front.notifyAll();
		}
		// Thread.start may run only once, so it is called only while the thread is still NEW.
		if (loaderThread.getState() == Thread.State.NEW)
			loaderThread.start();
	}

	/**
	 * download file. cache it.
	 * 
	 * The file is not download if found in disk cache
	 * 
	 * @param url
	 * @return the cached file, or null if the download failed
	 */
	private File downloadFile(String url)
	{
		// The file name is the hash code, the same key as the RAM cache; a negative hash gives a
		// name starting with a minus sign.
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);
		if(f.exists()){
			Log.i(TAG, "LoaderThread was finded on disk cache " + f.getAbsolutePath());
		}else
		try
		{
			Util.downloadFile(new URL(url), f);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "", e);
			f = null;
		}
		catch (IOException e)
		{
			Log.e(TAG, "", e);
			f = null;
		}
		return f;
	}

	/**
	 * thread that desplay bitmap into ui thread.
	 * 
	 */
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		FrontItem frontItem;
		String title;

		public BitmapDisplayer(FrontItem frontItem, Bitmap bitmap)
		{
			this.bitmap = bitmap;
			this.frontItem = frontItem;
			title = frontItem.youtubeItem.title;
		}

		public void run()
		{
			// A null bitmap comes from a failed download or decode; resource 0 leaves the view
			// with no image.
			if (bitmap != null)
			{
				frontItem.icon.setImageBitmap(bitmap);
			}
			else
				frontItem.icon.setImageResource(0);
		}

	}

	/**
	 * thread that decode the front item.
	 * 
	 */
	class LoaderThread extends Thread
	{
		public void run()
		{
			Log.i(TAG, "LoaderThread start ");
			try
			{
				do
				{
					synchronized (front)
					{
						// checked under the lock, so a request pushed meanwhile is not missed
						if (front.size() == 0)
							front.wait();
					}
					// Re-checked after the wait, which can return with nothing queued; only this
					// thread pops, so a non-empty stack here still has an item.
					if (front.size() != 0)
					{
						FrontItem item;
						synchronized (front)
						{
							item = front.pop();
						}
						Log.i(TAG, "LoaderThread loading " + item.youtubeItem.thumbUrl);
						Bitmap bitmap = null;
						String url = item.youtubeItem.thumbUrl;
						// search in cache
						if (cache.containsKey(url.hashCode()))
						{
							bitmap = cache.get(url.hashCode());
						}
						else
						{
							File file = downloadFile(url);
							if (file != null)
							{
								// decode it
								bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
								// putInCache
								cache.put(url.hashCode(), bitmap);
							}
						}
						BitmapDisplayer bd = new BitmapDisplayer(item, bitmap);
						// The view's context must be an Activity, or this cast throws
						// ClassCastException.
						Activity a = (Activity) item.icon.getContext();
						a.runOnUiThread(bd);
					}
				}
				while (!interrupted());
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
