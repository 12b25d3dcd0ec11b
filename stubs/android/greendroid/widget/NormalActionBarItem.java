package greendroid.widget;

import android.view.View;
import android.widget.ImageButton;

/**
 * Stand-in for GreenDroid's NormalActionBarItem (library not available here): an image button.
 */
public class NormalActionBarItem extends ActionBarItem {

	@Override
	protected View createItemView() {
		return new ImageButton(context);
	}

	@Override
	protected void prepareItemView() {
		ImageButton button = (ImageButton) itemView;
		button.setImageResource(drawableId);
		if (descriptionId != 0) {
			button.setContentDescription(context.getString(descriptionId));
		}
	}
}
