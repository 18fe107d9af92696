package com.welbebex.android.qbook.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welbebex.android.qbook.content.Asset;

/**
 * The row count comes from the cursor, and the array behind the adapter stays empty. Each row
 * shows an image decoded from a blob.
 */
public class DrawerAdapter extends ArrayAdapter<String> {

	Context context;
	int layoutResourceId;
	Cursor cursor;
	/**
	 * Any value other than 1 sends the bitmap through Asset.createScaledBitmap. The initial 1
	 * keeps the decoded size.
	 */
	double scaleFactor = 1.0;
	
	public DrawerAdapter(Context ctx, int rsrc, Cursor cursor) {
		super(ctx,rsrc);
		this.context = ctx;
		this.layoutResourceId = rsrc;
		this.cursor = cursor;
	}

	
	
	@Override
	public int getCount() {
		return cursor.getCount();
	}
	

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        FrameLayout.LayoutParams params;

        ViewHolder holder;
        
        // The image is added when a row is inflated, and a recycled row gets the image of its new
        // position. The blob is read from column 0 of the row at position.
        cursor.moveToPosition(position);
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            Bitmap bitmap = getBitmap(cursor.getBlob(0));

            // A fixed 420x430 pixel image area, centered in the row.
            params = new FrameLayout.LayoutParams(
                    420, 430);
            params.gravity=Gravity.CENTER;

            // The row inflated from layoutResourceId must be a FrameLayout for the cast to hold.
            FrameLayout frame = (FrameLayout) getMyView(position, row, parent);

            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(bitmap);
            holder.imageView = imageView;

            frame.addView(imageView, params);

            row.setTag(holder);
        }
        else {
            holder = (ViewHolder) row.getTag();
            holder.imageView.setImageBitmap(getBitmap(cursor.getBlob(0)));
        }

        return row;
    }

    private static class ViewHolder {
        public ImageView imageView;

    }

	public View getMyView(int position, View convertView, ViewGroup parent){
		return convertView;
	}

    /**
     * The original bitmap is recycled only when scaling has replaced it with a new bitmap.
     */
    private Bitmap getBitmap(byte[] byteArray) {
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(byteArray,
                0, byteArray.length);
        // scale the bitmap
        Bitmap scaledBitmap = originalBitmap;
        if (scaleFactor != 1) {
            scaledBitmap = Asset.createScaledBitmap(originalBitmap,
                    scaleFactor);

            originalBitmap.recycle();
        }
        return scaledBitmap;
    }

}
