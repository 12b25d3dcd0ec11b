package greendroid.widget;

/**
 * Stand-in for GreenDroid's QuickActionWidget (library not available here): only its listener
 * interface is used.
 */
public abstract class QuickActionWidget {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}
}
