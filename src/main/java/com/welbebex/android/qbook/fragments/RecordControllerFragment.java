/*
 * Inflates the record_controller layout into its container without attaching it, since the
 * fragment manager attaches the returned view; it keeps no state.
 */
package com.welbebex.android.qbook.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kiwadigital.android.qbook.R;

public class RecordControllerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_controller, container, false);
    }
}
