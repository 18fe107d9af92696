/*
 * A frameless dialog that shows a four-page image tutorial in a ViewPager with a circle indicator
 * and a close button. onCreate sets the style. onCreateView inflates info_tutorial, sizes the
 * window to 775×569 dp in pixels, links the pager, indicator and close button, and stores the root
 * view in the view field. onActivityCreated runs after that and uses the stored view to set the
 * viewPager field.
 */
package com.welbebex.android.qbook.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;
import com.viewpagerindicator.CirclePageIndicator;

public class ItemDetailDailog extends DialogFragment{


    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.colorPickerStyle);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout
        view = inflater.inflate(R.layout.info_tutorial, container);

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        android.view.WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // applyDimension scales dp by the screen density, and the cast truncates. Example: at
        // density 2.0, 775 dp becomes 1550 px.
        params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 775, metrics);
        params.height =  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 569, metrics);

        getDialog().getWindow().setAttributes(params);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager makes the page fragments nested inside this dialog.
        viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager()));
        CirclePageIndicator indicator = (CirclePageIndicator)view.findViewById(R.id.titles);
        indicator.setViewPager(viewPager);

        ImageView btnClose = (ImageView) this.view.findViewById(R.id.btnClose);
        // bringToFront keeps the close button drawn above the pager.
        btnClose.bringToFront();
        final ItemDetailDailog self = this;
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                self.dismiss();
            }
        });


        return view;

    }

    private View view;
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
            // Fixed at four pages; getItem passes positions 0–3 to
            // ImageDetailFragment.newInstance.
            mSize = 4;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(position);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view field is already set here because onCreateView runs before onActivityCreated.
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
    }


}
