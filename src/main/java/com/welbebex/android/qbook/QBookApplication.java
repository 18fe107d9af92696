/*
 * Sets up process-wide shared state at launch: a static self-reference, an Otto event bus, the
 * ConfigManager singleton, and Flurry analytics when a key is configured. Other code reaches these
 * through static getters, which return null until onCreate has run. A static attribute table and
 * the current activity are also kept here for shared access.
 */
package com.welbebex.android.qbook;

import android.app.Activity;
import android.os.storage.StorageManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.content.Book;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Hashtable;

public class QBookApplication extends MultiDexApplication {
  public static int appWidth;

  public StorageManager storageManager;
  public String obbPath;
  public Book book;

  /**
   * Static, so every caller shares one table; Hashtable throws NullPointerException on a null key
   * or value.
   */
  private final static Hashtable<String, Object> attributes = new Hashtable<>();
  private static Bus mEventBus;

  private static ConfigManager mConfigManager;

  public static Bus getEventBus() {
    return mEventBus;
  }

  public static ConfigManager getConfigManager(){
    return mConfigManager;
  }

  public void addAttribute(String key, Object value) {
    attributes.put(key, value);
  }

  public Object getAttribute(String key) {
    return attributes.get(key);
  }

  private static Activity mCurrentActivity;

  public static Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public static void setCurrentActivity(Activity mCurrentActivity) {
    QBookApplication.mCurrentActivity = mCurrentActivity;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    QBookApplication.context = this;
    // ThreadEnforcer.ANY allows posting and registering from any thread.
    mEventBus = new Bus(ThreadEnforcer.ANY);

      // Init the ConfigManager
      mConfigManager =  ConfigManager.GetInstance(this.getApplicationContext());
      String flurryKey = getString(R.string.FlurryKey);
      // Analytics start only when the FlurryKey resource is non-empty.
      if (flurryKey != null && !flurryKey.isEmpty())
      {
          new FlurryAgent.Builder()
                  .withLogEnabled(true)
                  .withCaptureUncaughtExceptions(true)
                  .withContinueSessionMillis(10)
                  .withLogEnabled(true)
                  .withLogLevel(Log.VERBOSE)
                  .build(this, flurryKey);
      }
  }

  /**
   * Returns the last package-name segment: "a.b.qbook" gives "qbook", while a name with no dot, or
   * only a leading dot, gives "".
   */
  public String getDatabaseName()
  {
      String pn = this.getPackageName();
      int pos = pn.lastIndexOf('.');
      return pos>0 ? pn.substring(pos+1) : "";
  }

  /**
   * Set in onCreate; ZipContentProvider.buildUri relies on it being non-null.
   */
  public static QBookApplication context = null;
}
