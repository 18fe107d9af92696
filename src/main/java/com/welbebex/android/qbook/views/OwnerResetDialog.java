/*
 * Shows a dialog that asks the owner to confirm a reset. Confirming removes every default
 * shared-preference entry whose key contains "Textbox-" and then commits the edit. Cancel only
 * closes the dialog. Both buttons and the title use a font loaded from the app's assets.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;

import java.util.Map;

public class OwnerResetDialog extends Dialog implements
		android.view.View.OnClickListener {

	public Activity activity;
	public Dialog d;
	public Button btnCancel, btnOkToReset;
	
	private static final String STORETEXT="storetext.txt";

	public OwnerResetDialog(Activity a) {
		// The dialog keeps the activity for its assets and default preferences.
		super(a, R.style.ThemeDialogCustom);
		this.activity = a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.owner_reset);
		TextView title = (TextView) findViewById(R.id.txtTitle);

		btnOkToReset = (Button) findViewById(R.id.btnOkToReset);
		btnCancel = (Button) findViewById(R.id.btnCancelReset);
		btnOkToReset.setOnClickListener(this);
		btnCancel.setOnClickListener(this);


		// The font is loaded from assets each time the dialog is created.
		Typeface font = Typeface.createFromAsset(activity.getAssets(), "Lato-Thin.ttf");
		title.setTypeface(font);
		btnOkToReset.setTypeface(font);
		btnCancel.setTypeface(font);

	}

	@Override
	public void onClick(View v) {

		// Only the reset button edits preferences; either button ends up in dismiss below.
		if (v.getId() == R.id.btnOkToReset) {
		
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				Map<String,?> keys = prefs.getAll();

				SharedPreferences.Editor editor = prefs.edit();
				// Keys are collected by getAll first, and removals go through the editor, so the
				// map being iterated is not changed during the loop.
				for(Map.Entry<String,?> entry : keys.entrySet()){
					if (entry.getKey().contains("Textbox-")){
						editor.remove(entry.getKey());
					}
				}
				// commit writes synchronously. Any Throwable from reading or writing is logged,
				// and the dialog still closes.
				editor.commit();

			} catch (Throwable  e) {
				Log.d("Error","Error deleting text from file" + e.getMessage());
			}
		}

		dismiss();
	}
}
