/*
 * A dialog with three buttons, laid out from its own layout and wired in onCreate. Resume and
 * restart call the owning RecordActivity directly. Finish is posted as a FinishRecordingEvent on
 * the application's event bus, so its handling is up to whoever subscribes.
 */
package com.welbebex.android.qbook.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.events.FinishRecordingEvent;

/**
 * Shown while a recording is paused: resume it, start it again, or finish and keep what was
 * recorded. Any button dismisses the dialog.
 */
public class RecordingPausedDialog extends Dialog implements
		android.view.View.OnClickListener {

	private final RecordActivity recordActivity;

	public RecordingPausedDialog(RecordActivity a) {
		// Uses the custom dialog style instead of the default dialog theme.
		super(a, R.style.ThemeDialogCustom);
		this.recordActivity = a;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_recording_paused);
		findViewById(R.id.btnResume).setOnClickListener(this);
		findViewById(R.id.btnRestart).setOnClickListener(this);
		findViewById(R.id.btnFinish).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by their view id. A click from a view with any other id only
		// dismisses the dialog.
		if (v.getId() == R.id.btnResume) {
			recordActivity.resumeRecording();
		} else if (v.getId() == R.id.btnRestart) {
			recordActivity.restartRecording();
		} else if (v.getId() == R.id.btnFinish) {
			QBookApplication.getEventBus().post(new FinishRecordingEvent());
		}

		// Runs after whichever action was taken.
		dismiss();
	}
}
