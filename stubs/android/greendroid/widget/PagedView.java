package greendroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for GreenDroid's PagedView (library not available here): shows the adapter's current
 * page only, built when it is shown; a horizontal swipe moves to the next or previous page.
 */
public class PagedView extends FrameLayout {

	public interface OnPagedViewChangeListener {
		void onPageChanged(PagedView pagedView, int previousPage, int newPage);

		void onStartTracking(PagedView pagedView);

		void onStopTracking(PagedView pagedView);
	}

	private PagedAdapter adapter;
	private OnPagedViewChangeListener listener;
	private int currentPage;
	private float downX;
	private final int touchSlop;

	public PagedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
		this.listener = listener;
	}

	public void setAdapter(PagedAdapter adapter) {
		this.adapter = adapter;
		currentPage = 0;
		removeAllViews();
		post(new Runnable() {
			public void run() {
				if (getChildCount() == 0 && PagedView.this.adapter.getCount() > 0) {
					showPage(currentPage);
				}
			}
		});
	}

	/**
	 * This stub swaps pages at once and keeps only the shown page, unlike GreenDroid's PagedView,
	 * which scrolls between pages with an animation.
	 */
	public void smoothScrollToPage(int page) {
		if (adapter == null || page < 0 || page >= adapter.getCount()) {
			return;
		}
		int previous = currentPage;
		currentPage = page;
		showPage(page);
		if (listener != null) {
			listener.onPageChanged(this, previous, page);
		}
	}

	private void showPage(int page) {
		View v = adapter.getView(page, null, this);
		removeAllViews();
		if (v.getParent() != null) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		addView(v);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			return false;
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			if (listener != null) {
				listener.onStartTracking(this);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			return true;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (listener != null) {
				listener.onStopTracking(this);
			}
			if (Math.abs(dx) > touchSlop) {
				smoothScrollToPage(dx < 0 ? currentPage + 1 : currentPage - 1);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
