package com.welbebex.android.qbook.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A page of the tutorial pager: one drawable, shown whole.
 */
public class FragmentImageView extends Fragment {
    private static final String DRAWABLE_ID = "drawableId";

    public static FragmentImageView newInstance() {
        FragmentImageView fragment = new FragmentImageView();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Must be called before the fragment is added; the id is kept in the arguments.
     */
    public void setImageList(int drawableId) {
        getArguments().putInt(DRAWABLE_ID, drawableId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(getArguments().getInt(DRAWABLE_ID));
        return imageView;
    }
}
