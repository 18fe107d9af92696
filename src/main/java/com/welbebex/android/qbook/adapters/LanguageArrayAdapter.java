/*
 * Shows each language as a button that, with the others, behaves like a radio group. The row
 * marked as selected is the one whose name matches the "Main.CurrentLanguage" preference, falling
 * back to the configured default language. A click deselects every button created so far, selects
 * the clicked one, stores its name, and calls changeLanguage on the hosting QbookMainActivity. The
 * context must therefore be a QbookMainActivity.
 */
package com.welbebex.android.qbook.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.Drawer;
import com.welbebex.android.qbook.activities.QbookMainActivity;

import java.util.ArrayList;
import java.util.List;

public class LanguageArrayAdapter extends ArrayAdapter<Drawer.Language> {
	private final Context context;
	
	List<RadioButton> radiobuttons;
	/**
	 * Every getView call inflates a new row and adds its button here, so the list grows as rows
	 * are drawn. It holds every button the click handler must clear.
	 */
	List<Button> buttons;
	List<Drawer.Language> languages;
	/**
	 * Starts as the constructor value and is replaced by the clicked button's name.
	 * getCurrentLanguage returns this field, not the preference.
	 */
	String currentLanguage = "";
	
	public LanguageArrayAdapter (Context context,List<Drawer.Language> languages,String currentLanguage) {
		super(context, R.layout.language_list_item, languages);
		this.context = context;
		this.languages = languages;
		buttons = new ArrayList<Button>();
		this.currentLanguage = currentLanguage;
	}
	
	public String getCurrentLanguage() {
		return currentLanguage;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("Saad", "******** in adapter View *****");
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.drawer_language_view, parent, false);
		
		Drawer.Language language = languages.get(position);
		 
		final Button button = (Button) rowView.findViewById(R.id.languageButton);
		// The tag carries the language name, which the click handler reads back into
		// currentLanguage.
		button.setTag(language.getName());
		buttons.add(button);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		String currentLanguageName = prefs.getString("Main.CurrentLanguage",
				QBookApplication.getConfigManager().defaultLanguageName());

		// The initial highlight follows the saved preference, not the currentLanguage field.
		if (currentLanguageName.equals(language.getName())) {
			button.setSelected(true);
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing all known buttons first keeps at most one selected among those created.
				for (Button b : buttons) {
					b.setSelected(false);
				}
				button.setSelected(true);
				currentLanguage = (String)button.getTag();
				((QbookMainActivity)context).changeLanguage(currentLanguage);
 			}
		});

		TextView label = (TextView) rowView.findViewById(R.id.languageText);
		label.setText(language.getDefaultDisplay());
		Typeface tf = Typeface.createFromAsset(context.getAssets(), "MyriadPro-Regular.ttf");

		label.setTypeface(tf);
		return rowView;
	}
	
}
