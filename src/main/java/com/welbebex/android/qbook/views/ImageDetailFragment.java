/*
 * A pager fragment that shows one of four tutorial drawables, picked by a position stored in its
 * arguments.
 */
package com.welbebex.android.qbook.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;

/**
 * A page of the info slides (positions 0 to 3): the matching tutorial image.
 */
public class ImageDetailFragment extends Fragment {
    private static final String POSITION = "position";
    /**
     * Indexed by position. Its four entries bound the valid positions: any other position throws
     * ArrayIndexOutOfBoundsException in onCreateView.
     */
    private static final int[] IMAGES = {
            R.drawable.tutorial1,
            R.drawable.tutorial2,
            R.drawable.tutorial3,
            R.drawable.tutorial4
    };

    /**
     * The position is kept in the arguments bundle rather than a field, so it is still there when
     * the system recreates the fragment.
     */
    public static Fragment newInstance(int position) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the bundle has no position, getInt returns 0, so the first image shows.
        imageView.setImageResource(IMAGES[getArguments().getInt(POSITION)]);
        return imageView;
    }
}
