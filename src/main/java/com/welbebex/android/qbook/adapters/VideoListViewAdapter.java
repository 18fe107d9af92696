/*
 * Shows each string in values as the label of a rowlayout row.
 */
package com.welbebex.android.qbook.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;

public class VideoListViewAdapter   extends ArrayAdapter<String>{
	private final Context context;
	private final String[] values;

	public VideoListViewAdapter(	Context context, String[] values) {
		super(context, R.layout.rowlayout, values);
		this.context = context;
		this.values = values;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused.
		View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		// position indexes directly into the array given to the constructor.
		textView.setText(values[position]);
		values[position].startsWith("iPhone");

		return rowView;
	}
}
