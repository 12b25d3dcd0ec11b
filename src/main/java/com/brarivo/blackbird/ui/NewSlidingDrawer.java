/*
 * A sliding drawer that starts a drag only when the press lands on the handle's button rather than
 * anywhere on the handle. A flag set on that press lets the following move and release events
 * reach the drawer until the gesture ends.
 */
package com.brarivo.blackbird.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

import com.brarivo.blackbird.R;

public class NewSlidingDrawer extends SlidingDrawer {

	boolean move = false;
	
	public NewSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public NewSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			View handleBtn =  getHandle().findViewById(R.id.player_playlist_handle_btn);
			Rect r = new Rect();
			// The button's rect in this drawer's coordinates, which the event's point is in.
			handleBtn.getHitRect(r);
			// getHitRect gives the button's rect relative to the handle, so it is shifted by the
			// handle's position.
			r.offset(getHandle().getLeft(), getHandle().getTop());
			if (r.contains((int)event.getX(), (int)event.getY())){
				move = true;
				return super.onTouchEvent(event);
			}
			// Returning false for presses elsewhere leaves the touch to other views.
			return false;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The flag is cleared on release or cancel so the next gesture must again start on the
			// button.
			if (move){
				move = false;
				return super.onTouchEvent(event);
			}
			return false;
			
		case MotionEvent.ACTION_MOVE:
			if (move)
				return super.onTouchEvent(event);
			return false;
			
		}
		return false;
	}
}
