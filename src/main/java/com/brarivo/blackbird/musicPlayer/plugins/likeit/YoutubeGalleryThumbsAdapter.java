/*
 * Backs a Gallery with one 120×90 ImageView per YoutubeItem and asks ExtendedInfoImageLoader to
 * fill each view with its video's thumbnail. The list is held by reference, not copied, so the
 * count and the items follow whatever its owner adds.
 */
package com.brarivo.blackbird.musicPlayer.plugins.likeit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * The like-it gallery: one thumbnail per video, loaded through ExtendedInfoImageLoader.
 */
public class YoutubeGalleryThumbsAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<YoutubeItem> itms;
	private final ExtendedInfoImageLoader loader;

	public YoutubeGalleryThumbsAdapter(Context context, ArrayList<YoutubeItem> itms) {
		this.context = context;
		this.itms = itms;
		loader = new ExtendedInfoImageLoader(context);
	}

	public int getCount() {
		return itms.size();
	}

	public Object getItem(int position) {
		return itms.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView; any other view passed in is
		// replaced by a new one.
		ImageView thumb = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		thumb.setLayoutParams(new Gallery.LayoutParams(120, 90));
		thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
		loader.loadExtInfo(itms.get(position), thumb);
		return thumb;
	}
}
