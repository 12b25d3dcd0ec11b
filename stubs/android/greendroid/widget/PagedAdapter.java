package greendroid.widget;

import android.widget.BaseAdapter;

/**
 * Stand-in for GreenDroid's PagedAdapter (library not available here): the pages of a PagedView.
 */
public abstract class PagedAdapter extends BaseAdapter {
}
