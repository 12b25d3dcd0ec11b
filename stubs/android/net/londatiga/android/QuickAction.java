package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for the QuickAction library's popup (library not available here): a popup below the
 * anchor view that lists its action items, each with icon and title.
 */
public class QuickAction {
	private final View anchor;
	private final ArrayList<ActionItem> items = new ArrayList<ActionItem>();
	private PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	/**
	 * This stub shows a plain list below the anchor, unlike the QuickAction library, which draws
	 * an arrow and can open above the anchor.
	 */
	public void show() {
		Context context = anchor.getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(0xEE222222);
		for (ActionItem item : items) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(8, 8, 8, 8);
			ImageView icon = new ImageView(context);
			icon.setImageDrawable(item.icon);
			row.addView(icon);
			TextView title = new TextView(context);
			title.setText(item.title);
			title.setTextColor(0xFFFFFFFF);
			title.setPadding(8, 0, 0, 0);
			row.addView(title);
			row.setOnClickListener(item.listener);
			list.addView(row);
		}
		window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (window != null) {
			window.dismiss();
		}
	}
}
