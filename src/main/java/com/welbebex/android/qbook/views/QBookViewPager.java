/*
 * Lets touch paging on a ViewPager be switched off. After setIsScrollEnabled(false), both touch
 * hooks return false without running the ViewPager handling, so swipes are neither intercepted
 * from child views nor turn pages.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class QBookViewPager extends ViewPager {
	
	private boolean isScrollEnabled = true;
	
	public QBookViewPager(Context context) {
		super(context);
	}
	
	public QBookViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isScrollEnabled) return super.onInterceptTouchEvent(event);
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isScrollEnabled) return super.onTouchEvent(event);
		
		return false;
	}
	
	public void setIsScrollEnabled(boolean isEnabled) {
		isScrollEnabled = isEnabled;
	}
}
