/*
 * Lists languages by their default display names in the MetaOT-Book font. Rows are reused through
 * convertView, and only the text and typeface are set on each call.
 */
package com.welbebex.android.qbook.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.Drawer;

import java.util.ArrayList;

public class EndPageLanguageAdapter extends ArrayAdapter<Drawer.Language> {

    public EndPageLanguageAdapter(Context context, ArrayList<Drawer.Language> languages) {
        super(context, 0, languages);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Drawer.Language language = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.endpage_language_item, parent, false);
        }
        // The font is loaded from assets each time a row is bound, not cached.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "MetaOT-Book.otf");

        final TextView txtLanguage = (TextView)convertView.findViewById(R.id.txtLanguageName);
        txtLanguage.setText(language.getDefaultDisplay());
        txtLanguage.setTypeface(tf);

        return convertView;
    }


}
