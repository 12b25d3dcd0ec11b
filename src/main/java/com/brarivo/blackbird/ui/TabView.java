/*
 * A vertical layout with a row of tab buttons on top of a gallery. Both constructors go through
 * initContent, so the two children exist before addContent is called.
 */
package com.brarivo.blackbird.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class TabView extends LinearLayout{

	LinearLayout tabsContainer;
	Gallery gallery;
	Context context;
	int selectedIdx = 0;
	int[] colors = {Color.GREEN, Color.RED, Color.BLUE};
	HorizontalScrollView tabsScroll;
	
	public TabView(Context context) {
		super(context);
		initContent(context);
	}
	
	public TabView(Context context, AttributeSet att) {
		super(context, att);
		initContent(context);
	}

	private void initContent(Context context){
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer);
		gallery = new Gallery(context);
		addView(gallery);
	}
	
	public void addContent(View child, int icResId, int titleResId){
		Button tab = new Button(context);
		tab.setText(titleResId);
		tabsContainer.addView(tab);
		// Each call marks the child at selectedIdx as selected; with selectedIdx at 0 that is the
		// first tab, which exists once any tab has been added.
		tabsContainer.getChildAt(selectedIdx).setSelected(true);
		LinearLayout l = new LinearLayout(context);
		// The colour cycles by tab count: after the first tab the count is 1 and 1 % 3 gives red.
		l.setBackgroundColor(colors[tabsContainer.getChildCount()%colors.length]);
	}
}
