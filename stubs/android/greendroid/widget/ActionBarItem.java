package greendroid.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for GreenDroid's ActionBarItem (library not available here): one button of the action
 * bar, with its drawable, description and id.
 */
public abstract class ActionBarItem {
	Context context;
	View itemView;
	int itemId;
	int drawableId;
	int descriptionId;

	public ActionBarItem setDrawable(int drawableId) {
		this.drawableId = drawableId;
		if (itemView != null) {
			prepareItemView();
		}
		return this;
	}

	public ActionBarItem setContentDescription(int descriptionId) {
		this.descriptionId = descriptionId;
		if (itemView != null) {
			prepareItemView();
		}
		return this;
	}

	public int getItemId() {
		return itemId;
	}

	public View getItemView() {
		if (itemView == null) {
			itemView = createItemView();
			prepareItemView();
		}
		return itemView;
	}

	protected abstract View createItemView();

	protected abstract void prepareItemView();
}
