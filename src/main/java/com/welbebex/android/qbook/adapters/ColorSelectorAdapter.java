/*
 * Shows each color string as a filled circle. The selected position gets a white ring, and its
 * color is pushed to the brush of the hosting PaintActivity whenever that row is drawn. The
 * context must be a PaintActivity, and each string must be accepted by Color.parseColor, for
 * example "#FF0000".
 */
package com.welbebex.android.qbook.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.views.RingDrawable;

import java.util.ArrayList;

public class ColorSelectorAdapter extends ArrayAdapter<String>{


    /**
     * Passing this value to setSelection matches no position, so no row gets a ring.
     */
    public static final int NOT_SELECTED = -1;
    /**
     * Starts at 0, so the first color is selected and becomes the brush color the first time its
     * row is drawn.
     */
    private int selectedPos = 0;

    public ColorSelectorAdapter(Context context, ArrayList<String> colors) {
        super(context, 0, colors);
    }

    /**
     * notifyDataSetChanged redraws the visible rows, which moves the ring and sets the new brush
     * color.
     */
    public void setSelection(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView==null){

            Log.d("Debug", "Color testing - " + position);

            LayoutInflater inflater=LayoutInflater.from(getContext());
            convertView=inflater.inflate(R.layout.colorselector_list_item, parent, false);

        }


        String color = getItem(position);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        circle.getPaint().setColor(Color.parseColor(color));
        circle.setPadding(1,1,1,1);

        ImageView img = (ImageView)convertView.findViewById(R.id.imageCircle);
        // A recycled row may carry an old filter, so it is cleared before the white filter is
        // applied.
        img.clearColorFilter();
        img.setColorFilter(Color.WHITE);
        img.setBackground(circle);

        // the selected color becomes the brush color and gets a white ring
        if(position==selectedPos){
            ((PaintActivity)getContext()).paintSurfaceView.setBrushColor(Color.parseColor(color));
            RingDrawable ring = new RingDrawable(63,2,0,0);
            ring.setColor(Color.WHITE);
            // Unselected rows are reset to transparent below, so a recycled row does not keep an
            // old ring.
            convertView.setBackground(ring);
        }else{
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }

        return convertView;
    }

}
