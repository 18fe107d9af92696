/*
 * Provides a ViewPager with three fixed slice images. Each page is an ImageView created when the
 * pager asks for it and removed when the pager destroys it.
 */
package com.welbebex.android.qbook.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;

public class ImageAdapter extends PagerAdapter {
	 
	 // Declare Variables
	Context context;
	
		
	
	private int[] GalImages = new int[] {
		R.drawable.slice1,
		R.drawable.slice2,
		R.drawable.slice3


	};
	
	public ImageAdapter(Context context){
		this.context=context;
	
	}
	 
	@Override
	public int getCount() {
		return GalImages.length;
	}
 
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the ImageView itself, so the page key and the
		// page view are the same object.
		return view == ((ImageView) object);
	}
 
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	
		ImageView imageView ;
		
		imageView = new ImageView(context);
		imageView.setPadding(5, 5, 5, 5);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	
		
		// Valid positions are 0 to 2, matching the three drawables.
		imageView.setImageResource(GalImages[position]);
		((ViewPager) container).addView(imageView, 0);
		
		return imageView;
	}
 
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}
}
