/*
 * Pages through five tutorial drawables, each shown in its own FragmentImageView. Because the base
 * class is FragmentStatePagerAdapter, pages that leave view may be destroyed, and getItem then
 * builds a new fragment for the index.
 */
package com.welbebex.android.qbook.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.views.FragmentImageView;

public class TutorialAdapter extends FragmentStatePagerAdapter {

    public int[] resourcesIds = new int[] {
            R.drawable.tutorial1,
            R.drawable.tutorial2,
            R.drawable.tutorial3,
            R.drawable.tutorial4,
            R.drawable.tutorial5
    };

    public TutorialAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int index) {
        final FragmentImageView fragment = FragmentImageView.newInstance();
        // index ranges from 0 to 4, bounded by getCount.
        fragment.setImageList(resourcesIds[index]);
        return fragment;
    }

    @Override
    public int getCount() {
        return resourcesIds.length;
    }
}
