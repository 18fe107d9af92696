package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * While scrolling is off, this view neither intercepts children's touches nor takes ACTION_DOWN.
 * Returning false on down means the rest of that gesture does not come here.
 */
public class LockableScrollView extends ScrollView {

	private boolean mScrollable = true;


	public LockableScrollView(Context context) {
		super(context);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// if we can scroll pass the event to the superclass
			if (mScrollable)
				return super.onTouchEvent(ev);
			// only continue to handle the touch event if scrolling enabled
			return mScrollable; // mScrollable is always false at this point
		default:
			return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Don't do anything with intercepted touch events if
		// we are not scrollable
		if (!mScrollable)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}
}
