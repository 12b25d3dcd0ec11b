package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for the QuickAction library's ActionItem (library not available here): an icon, a title
 * and what a click on it does.
 */
public class ActionItem {
	Drawable icon;
	String title;
	View.OnClickListener listener;

	public ActionItem() {
	}

	public ActionItem(Drawable icon) {
		this.icon = icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
