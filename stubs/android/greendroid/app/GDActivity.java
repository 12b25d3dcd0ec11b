package greendroid.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

/**
 * Stand-in for GreenDroid's GDActivity (library not available here): an activity whose content
 * sits below an action bar. onCreate sets no content; setActionBarContentView does.
 */
public class GDActivity extends Activity {
	private ActionBar actionBar;

	public ActionBar getGDActionBar() {
		if (actionBar == null) {
			actionBar = new ActionBar(this);
		}
		return actionBar;
	}

	/** Shows the action bar above the inflated layout; called again, it replaces the layout. */
	public void setActionBarContentView(int layoutResID) {
		ActionBar bar = getGDActionBar();
		if (bar.getParent() != null) {
			((ViewGroup) bar.getParent()).removeView(bar);
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		View content = getLayoutInflater().inflate(layoutResID, root, false);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	public ActionBarItem addActionBarItem(ActionBarItem item, int itemId) {
		getGDActionBar().addItem(item, itemId);
		return item;
	}

	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}
}
