package greendroid.widget;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivo.blackbird.R;

import greendroid.app.GDActivity;
import greendroid.app.GDApplication;

/**
 * Stand-in for GreenDroid's ActionBar (library not available here): a row with a home button, a
 * title and the added items. A click on an item goes to the activity's onHandleActionBarItemClick.
 */
public class ActionBar extends LinearLayout {

	/**
	 * Only Normal exists in this stub; GreenDroid's ActionBar.Type also has Dashboard and Empty.
	 */
	public enum Type {
		Normal
	}

	private final TextView title;

	public ActionBar(final Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		ImageButton home = new ImageButton(context);
		home.setId(R.id.gd_action_bar_home_item);
		home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Class<?> homeClass = ((GDApplication) context.getApplicationContext()).getHomeActivityClass();
				Intent i = new Intent(context, homeClass);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
			}
		});
		addView(home);
		title = new TextView(context);
		title.setId(R.id.gd_action_bar_title);
		title.setSingleLine(true);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public ActionBarItem newActionBarItem(Class<? extends ActionBarItem> klass) {
		try {
			ActionBarItem item = klass.newInstance();
			item.context = getContext();
			return item;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(klass.getName(), e);
		}
	}

	public void addItem(final ActionBarItem item, int itemId) {
		item.itemId = itemId;
		View v = item.getItemView();
		v.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				((GDActivity) getContext()).onHandleActionBarItemClick(item, indexOfChild(view) - 2);
			}
		});
		addView(v);
	}

	public void removeItem(ActionBarItem item) {
		if (item.itemView != null) {
			removeView(item.itemView);
		}
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	/** Only the normal bar, with its home button, exists here. */
	public void setType(Type type) {
	}
}
