/*
 * Shared base for the app's screens. It ties local broadcast receivers to the activity lifecycle,
 * copies the bundled PDF into internal storage and opens it in an external viewer, and reports the
 * app version. It also slides the main view aside for a submenu. The drawer, thumbnail-cursor and
 * drawer-closed hooks return null or do nothing here. The two submenu methods share
 * isSubMenuOpened, so closing animates back only after an open. A subclass must set mainRoot
 * before either submenu method runs.
 */
package com.welbebex.android.qbook.activities;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseActivity extends FragmentActivity {
	protected View mainRoot;
	protected boolean isSubMenuOpened = false;

	/**
	 * Unregisters a receiver of the local broadcast manager when this activity is destroyed, so
	 * the manager holds neither the activity nor the receiver's owner.
	 */
	public void unregisterAtDestroy(final BroadcastReceiver receiver) {
		getLifecycle().addObserver(new LifecycleObserver() {
			@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
			void unregisterReceiver() {
				LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(receiver);
			}
		});
	}
	
	@SuppressLint("WorldReadableFiles")
	protected void OpenPDF(){

		AssetManager assetManager=getAssets();
		File mFile=new File(getFilesDir(), "qbook.pdf");
		// openFileOutput without MODE_APPEND truncates the file, so each call replaces the
		// previous copy.
		// The file must be readable by the external PDF viewer
		try (InputStream is = assetManager.open("qbook.pdf");
			 OutputStream os=openFileOutput(mFile.getName(), Context.MODE_WORLD_READABLE)) {
			copyFile(is, os);
			os.flush();
		}catch (Exception e) {
			// Without a whole copy there is nothing for the viewer to open.
			Log.e("tag", "Failed to copy qbook.pdf", e);
			return;
		}
		Intent intent=new Intent(Intent.ACTION_VIEW);
		// This URI points at the same path mFile names, so the viewer gets the copy just written.
		intent.setDataAndType( Uri.parse("file://" + getFilesDir() + "/qbook.pdf"), "application/pdf");
		startActivity(intent);
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Each write uses the count actually read,
	 * so a short final chunk is written without padding. The streams are left open for the
	 * caller's try-with-resources to close.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Returns "unknown" when the package lookup fails; otherwise it returns the versionName from
	 * the package info.
	 */
	String getVersion()
	{
		String version = "unknown";

		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			Log.e("tag", ex.getMessage());
		}

		return version;
	}

	/**
	 * The base has no drawer, so callers receive null unless a subclass overrides this.
	 */
	public Drawer getDrawer() {
		return null;
	}

	public Cursor getThumbSQLCursor(SQLiteDatabase db) {
		return null;
	}

	public void drawerDidClose(String tag) {
	}
	public void moveViewOnSubMenuOpen(){
		isSubMenuOpened = true;
		// Converts 95 dp to pixels for the current screen; at density 2.0 that is 190 px.
		float translationInPX = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95,
				getResources().getDisplayMetrics()));

		TranslateAnimation moveViewRightAnimation = new TranslateAnimation(0,
				translationInPX, 0, 0);
		moveViewRightAnimation.setDuration(200);
		// Keeps the view at its shifted position after the animation ends; without this it would
		// snap back to 0.
		moveViewRightAnimation.setFillAfter(true);
		mainRoot.startAnimation(moveViewRightAnimation);
	}
	public void moveViewOnSubMenuClose(){
		float translationInPX = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 95,
				getResources().getDisplayMetrics()));
		// A close without a preceding open does nothing, so the view is never animated from an
		// offset it was never moved to.
		if(isSubMenuOpened){
			isSubMenuOpened = false;
			TranslateAnimation moveViewLeftAnimation = new TranslateAnimation(
					translationInPX, 0, 0, 0);
			moveViewLeftAnimation.setDuration(150);
			moveViewLeftAnimation.setFillAfter(true);
			mainRoot.startAnimation(moveViewLeftAnimation);
		}
	}
}
