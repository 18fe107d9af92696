/*
 * Build-specific download screen that adds nothing to the shared download activity it extends.
 */
package com.welbebex.android.qbook.BLD0001;

import android.os.Bundle;

import com.welbebex.android.qbook.activities.QBookDownloadActivity;

public class DownloadActivity extends QBookDownloadActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
