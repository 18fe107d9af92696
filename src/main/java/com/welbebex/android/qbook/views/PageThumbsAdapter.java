/*
 * Feeds the drawer's page-thumbnail list. In a PaintActivity, rows are sketch bitmaps scaled to
 * fixed dp sizes. Anywhere else, each row is a title button read from a cursor whose column 0
 * holds a 1-based page number and column 1 the title. Tapping a title moves the activity's pager
 * to that page. setSelectedItem picks the row that shows the selection marker, and getCount
 * follows the same activity split as the rows.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.Drawer;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.activities.QbookMainActivity;

public class PageThumbsAdapter extends ArrayAdapter<String> {
	private static class ViewHolder {
		public ImageView imageView;
	}

	private int selectedItem;

	public Drawer drawer;
	Context context;
	double scaleFactor = -1;
	private int lastWidth = 0;
	private int lastHeight = 0;
	private final int COL_CONTENT_INDEX = 3;
	/**
	 * These sizes are in dp; the inner width and height are the target size of the scaled sketch
	 * thumbnails.
	 */
	public static int Layout_width = 155;
	public static int Layout_height = 28;
	public static int Layout_inner_width = 150;
	public static int Layout_inner_height = 126;
	private Cursor cursor;


	/**
	 * The drawer and the cursor are stored as given; a null cursor is only logged here.
	 */
	public PageThumbsAdapter(Context context, Cursor c, Drawer drawer) {
		super(context, R.layout.drawer_layout);
		this.drawer=drawer;
		Log.d("Gravity:", "***In CONSTRUCTOR of PageThumbadAptor********************* ");
		this.context=context;
		if(cursor==null){
			cursor=c;
			if (cursor == null) {
				Log.d("Gravity:",
						"******************Cursor is null in PageThumbadaptor********************* ");

			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d("Gravity:", "*** GetView() of PageThumbadapter" + position);
		if (position <= 0) {
			Log.d("Debug", "This is the last page");
		}

		 View row = null;
		 // A recycled view is kept only when its id equals the position; otherwise a new row is
		 // built.
		 if (convertView == null) {
			 row = setUpThumbnail(position, parent);
		 } else {
			 if (convertView.getId() != position) {
				 row = setUpThumbnail(position, parent);
			 } else {
				 row = convertView;

				 ViewHolder holder = (ViewHolder) row.getTag();

			 }
		 }

		return row;

	}



	@SuppressLint("NewApi")
	private View setUpThumbnail(int position, ViewGroup parent) {

		// An exact class match is used here, so only PaintActivity itself gets sketch rows, not
		// its subclasses.
		if (context.getClass()==PaintActivity.class){

			return setUpPaintThumbnail(position, parent);
		}
		else{
			ViewHolder viewHolder = new ViewHolder();
			View row = ((Activity) context).getLayoutInflater().inflate(
					R.layout.drawer_layout, null);

			Log.d("Gravity:", "****Here in Set up Thumbnail of PageThumbadapter:");
			Button titleButton = (Button) row.findViewById(R.id.btnTitle);
			ImageView img = (ImageView) row.findViewById(R.id.SelectedImage);
			titleButton.setId(position);
			RelativeLayout relativeLayout = (RelativeLayout) row
					.findViewById(R.id.Drawer_Root_RelativeLayout);

			final int pageNumber;
			// Moves to the row for this position, whose column 0 is the page number and column 1
			// the title.
			cursor.moveToPosition(position);

			pageNumber = cursor.getInt(0);


			String title = cursor.getString(1);
			// A leading "**" marks a bold title; replace removes every "**" in the title, not only
			// the first.
			if (title.startsWith("**")){
				title = title.replace("**", "");
				SpannableString spanString = new SpannableString(title);
				spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
				titleButton.setText(spanString);
			} else{
				titleButton.setText(title);

			}
			titleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Page numbers start at 1 and pager items at 0, so page 1 opens item 0;
					// outside painting, the drawer menu is also toggled.
					if (context.getClass() == PaintActivity.class)
						((PaintActivity) context).setCurrentItem(pageNumber - 1);
					else {
						((QbookMainActivity) context).viewPager
								.setCurrentItem(pageNumber - 1);
						((QbookMainActivity) context).getDrawer().showHideMenu();
					}

				}
			});

			// Only the selected row shows the marker, brought in front of the other children.
			if (position == selectedItem) {
				img.setVisibility(View.VISIBLE);
				img.bringToFront();
			} else {
				img.setVisibility(View.INVISIBLE);

			}

			RelativeLayout innerRelativeLayout = (RelativeLayout) row
					.findViewById(R.id.innerRelativeLayout);
			// The marker strip takes 42/648 of the image width in integer math. Example: width 648
			// gives 42, so the inner layout is 606 wide; width 324 gives 21.
			int selectRegionWidth=img.getLayoutParams().width*42/648;
			innerRelativeLayout.getLayoutParams().width=img.getLayoutParams().width-selectRegionWidth;
			innerRelativeLayout.getLayoutParams().height=img.getLayoutParams().height;

			row.setTag(viewHolder);
			return row;
		}
	}

	private View setUpPaintThumbnail(int position, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View row = ((Activity) context).getLayoutInflater().inflate(
				R.layout.drawer_layout_painting, null);

		Log.d("Gravity:", "****Here in Set up Thumbnail of PageThumbadapter:");

		ImageView img = (ImageView) row
				.findViewById(R.id.Drawer_ImageView);
		ImageView imgSelected = (ImageView) row.findViewById(R.id.SelectedImage);
		img.setId(position);
		RelativeLayout relativeLayout = (RelativeLayout) row.findViewById(R.id.Drawer_Root_RelativeLayout);
		// Indexes sketchImages by position, so positions must stay below its size, as getCount
		// ensures.
		Bitmap bitmap = ((PaintActivity) context).sketchImages.get(position).getBitmap();
		if (bitmap != null){
			Log.d("Gravity:", "Bitmap != null");
			//Resize the bitmap before display
			img.setImageBitmap(Bitmap.createScaledBitmap(bitmap, convertDpToPixel(Layout_inner_width, context), convertDpToPixel(Layout_inner_height, context), false));
			bitmap.recycle();
		}
		else{
			// Without a sketch bitmap, the end-page thumbnail matching the current orientation is
			// shown.
			Resources resources = context.getResources();
			if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				Log.d("Gravity:", "Bitmap == null");
				img.setBackgroundResource(R.drawable.endpage_thumb_portrait);

						}
			else{
				img.setBackgroundResource(R.drawable.endpage_thumb_landscape);
			}
		}


		if (position == selectedItem) {
			imgSelected.setVisibility(View.VISIBLE);
			imgSelected.bringToFront();
		} else {
			imgSelected.setVisibility(View.GONE);

		}
		row.setTag(holder);

		return row;
	}


	private Bitmap getBitmap(byte[] data, ViewGroup parent) {
		Bitmap image = null;
		if (data != null) {
			image = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return image;
	}

	@Override
	public int getCount() {
		// Paint mode counts sketch images and returns 0 when that list is null; otherwise the
		// cursor's row count is used.
		if (context.getClass()==PaintActivity.class){
			if(((PaintActivity)context).sketchImages !=null){
				return ((PaintActivity) context).sketchImages.size();
			}
			else{
				return 0;
			}
		}
		else {
			return cursor.getCount();
		}
	}

	public void setSelectedItem(int selectedIndex) {
		selectedItem = selectedIndex;
	}


	
	/**
	 * Scales by densityDpi/160 and truncates. Example: 150 dp at 320 dpi gives 300 px, and at 240
	 * dpi gives 225 px.
	 */
	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	    return (int)px;
	}

	public int getDensity() {
		// The ratio is truncated to an int, so 240 dpi (1.5) gives 1.
		return (int)(context.getResources().getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT);
	}
}
