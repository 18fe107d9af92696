/*
 * Holds process-wide state: a static attribute table shared by every instance, and a static
 * reference to the current activity.
 */
package com.welbebex.android.qbook.content;

import android.app.Activity;
import android.app.Application;

import java.util.Hashtable;

public class QBookApplication extends Application
{
	
	/**
	 * Hashtable rejects null keys and values, so addAttribute throws NullPointerException for
	 * either.
	 */
	private final static Hashtable<String, Object> attributes = new Hashtable<String, Object>();
	
    public void addAttribute(String key, Object value) {
		attributes.put(key, value);	
	}
	
    public Object getAttribute(String key) {
		return attributes.get(key);	
	}
	
    private static Activity mCurrentActivity = null;
	
    public static Activity getCurrentActivity(){
		return mCurrentActivity;
	}
	
    public static void setCurrentActivity(Activity mCurrentActivity){
		QBookApplication.mCurrentActivity = mCurrentActivity;
	}


}
