/*
 * Builds the landscape drawer menu, where each list row shows up to two image buttons chosen by
 * row position and by the hosting activity. Each button carries a "NAME:STATE" tag (for example
 * "PLAY:OFF"). Clicking a button reads that tag, flips the button's image and tag, and sends a
 * local "MenuButtonClicked" broadcast with NAME and the new STATUS. The buttons table keeps the
 * newest view for each name, so the auto-play-off receiver registered in the constructor and
 * setButtonsOff can reset images outside the click path. The context must be an Activity and a
 * BaseActivity, because it is cast to both.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.activities.BaseActivity;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.content.BookOptions;
import com.welbebex.android.qbook.interfaces.IMenuAdapter;

import java.util.Enumeration;
import java.util.Hashtable;

public class LandscapeMenuAdapter extends MenuAdapter implements View.OnClickListener, IMenuAdapter {
	/**
	 * Local broadcast action this adapter listens for; when it arrives, the PLAY button is forced
	 * to its off image and tag.
	 */
	public static String AUTO_PLAY_TURNED_OFF = "QBookNotification.action.AutoPlayTurnedOff";
	private static class ViewHolder {
		public ImageView imageView;
	}

	//BroadcastReceiver to capture the auto play turned off event.
	//Auto play button needs to be toggled off.
	BroadcastReceiver broadcastReceiver;
	private int selectedItem;
	/**
	 * Maps a button name such as PLAY, BG, LANGUAGE, INFO, RECORDING or PAINT to the ImageView
	 * last built for it. Each row rebuild overwrites the entry, so lookups reach the newest view.
	 */
	Hashtable<String,ImageView> buttons ;
	Context context;
	/**
	 * Read once from the config manager when the adapter is created; when true, the menu becomes a
	 * single row holding only the language and info buttons.
	 */
	Boolean useChapterInsteadOfLanguage = QBookApplication.getConfigManager().useChapterInsteadOfLanguage();

	@Override
	public Hashtable<String,ImageView> getButtons() {
		return buttons;
	}
	

	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}


	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public int getCount() {
		if (useChapterInsteadOfLanguage){
			return 1;
		}
		else{
			if (context instanceof PaintActivity) {
				return 3;
			} else {
				return 3;
			}
		}
	}

	public LandscapeMenuAdapter(Context context) {
		super(context, R.layout.drawer_menu_landscape_layout);
		this.context=context;
		buttons = new Hashtable<String,ImageView>();
		final MenuAdapter adapter = this;
		
		final LocalBroadcastManager broadcastManager= LocalBroadcastManager.getInstance(context);

		
		// The receiver is created here so that it can close over the buttons table and this
		// adapter.
		broadcastReceiver = new BroadcastReceiver (){

			@Override
			public void onReceive(Context context, final Intent intent) {
				((Activity)LandscapeMenuAdapter.this.context).runOnUiThread(new Runnable() {
			         public void run() {
							String action = intent.getAction();
							if (AUTO_PLAY_TURNED_OFF==action){
							// PLAY is registered only when row 0 is built inside a
							// QbookMainActivity, so this lookup finds nothing before then or in
							// chapter mode.
							ImageView button = buttons.get("PLAY");
								if (button != null) {// Button can be null
									toggleImageView(button, false);
								}
							
								// Rebuilding the rows makes row 0 read getIsAutoPlay again, so its
								// image matches the activity's state.
								adapter.notifyDataSetChanged();
							}
			         }//run()
				});
			}
		};

		// Register for the particular broadcast based on ACTION string
		IntentFilter filter = new IntentFilter(AUTO_PLAY_TURNED_OFF);
		broadcastManager.registerReceiver(broadcastReceiver, filter);

		((BaseActivity) context).unregisterAtDestroy(broadcastReceiver);
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d("Gravity:", "In setUpThumbnail of LandscapeMenuAdaaptor");
		if (convertView == null ) {
			convertView = setUpThumbnail(position, parent);
		} else {
			if (convertView.getId() != position) {
				convertView = setUpThumbnail(position, parent);
			}
		}

		return convertView;

	}

	@SuppressLint("NewApi")
	private View setUpThumbnail(int position, ViewGroup parent) {
		ViewHolder viewHolder = new ViewHolder();
		View row = ((Activity) context).getLayoutInflater().inflate(
				R.layout.drawer_menu_landscape_layout, null);
		
		ImageView img1 = (ImageView) row
				.findViewById(R.id.Drawer_Menu_Landscape_ImageView1);
		ImageView img2 = (ImageView) row
				.findViewById(R.id.Drawer_Menu_Landscape_ImageView2);
		
		// Chapter mode ignores the position and always shows LANGUAGE and INFO.
		if (useChapterInsteadOfLanguage){
			img1.setBackgroundResource(R.drawable.language);

			img1.setTag("LANGUAGE".concat(":").concat("OFF"));
			img1.setOnClickListener(this);
				
			img2.setBackgroundResource(R.drawable.info);
			img2.setTag("INFO".concat(":").concat("OFF"));
			img2.setOnClickListener(this);
			
			buttons.put("LANGUAGE", img1);
			buttons.put("INFO", img2);
		
			return row;
		}
		
		if (context instanceof QbookMainActivity) {
			QbookMainActivity activity = (QbookMainActivity) context;
			BookOptions bookOptions = activity.getBookOptions();
			switch (position) {
			case 0:
				
				buttons.put("PLAY", img1);			
				// The starting tag mirrors the activity's current auto-play state, so the first
				// click flips from the real state.
				if (activity.getIsAutoPlay()) {		
					img1.setBackgroundResource(R.drawable.stop);
					img1.setTag("PLAY".concat(":").concat("ON"));
				} else {
					img1.setBackgroundResource(R.drawable.play);
					img1.setTag("PLAY".concat(":").concat("OFF"));
				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context
								.getApplicationContext());
				// Background music counts as playing when the preference has never been written.
				boolean isBgMusicPlaying = prefs.getBoolean(
						"Sound.BackgroundMusic", true);
					buttons.put("BG", img2);
				if (isBgMusicPlaying) {
					img2.setBackgroundResource(R.drawable.bg_on);
					img2.setTag("BG" + ":" + "ON");
				} else {					
					img2.setBackgroundResource(R.drawable.bg_off);
					img2.setTag("BG" + ":" + "OFF");
				}

				break;
			case 1:

				img1.setBackgroundResource(R.drawable.language);
				img1.setTag("LANGUAGE".concat(":").concat("OFF"));
					buttons.put("LANGUAGE", img1);
					buttons.put("INFO", img2);
					img2.setBackgroundResource(R.drawable.info);
					img2.setTag("INFO".concat(":").concat("OFF"));

				break;
				
			case 2:

				// Recording takes the left slot when present. Painting then goes right, or moves
				// left when there is no recording.
				if (bookOptions.getHasRecording()) {
					img1.setBackgroundResource(R.drawable.recording);
					img1.setTag("RECORDING".concat(":").concat("OFF"));
					buttons.put("RECORDING", img1);
				}

				if (bookOptions.getHasPainting()) {
					if (bookOptions.getHasRecording()) {
						img2.setBackgroundResource(R.drawable.paint);
						img2.setTag("PAINT".concat(":").concat("OFF"));
						buttons.put("PAINT", img2);
					} else {
						img1.setBackgroundResource(R.drawable.paint);
						img1.setTag("PAINT".concat(":").concat("OFF"));
						buttons.put("PAINT", img1);
					}
				}
				break;
			case 3:
				img1.setBackgroundResource(R.drawable.paint);
				img1.setTag("RECORDING".concat(":").concat("OFF"));
				buttons.put("PAINT", img1);
				img2.setVisibility(View.GONE);
				break;
		

			}
			img1.setOnClickListener(this);
			img2.setOnClickListener(this);
		} else {
			img2.setVisibility(View.GONE);
			switch (position) {
			case 0:

				img1.setBackgroundResource(R.drawable.paint);
				img1.setTag("PAINT".concat(":").concat("ON"));
				break;

			case 1:

				img1.setBackgroundResource(R.drawable.language);
				// This uses the language image but a SHARE tag. A click sends NAME SHARE, and
				// toggleImageView has no SHARE branch, so the image stays the same.
				img1.setTag("SHARE".concat(":").concat("OFF"));

				break;

			case 2:
			case 3:
			
				img1.setBackgroundResource(R.drawable.info);
				img1.setTag("INFO".concat(":").concat("OFF"));
				break;

			
			}
			img1.setOnClickListener(this);
		}
		// A slot that no button takes is hidden.
		if (img1.getTag() == null)
			img1.setVisibility(View.GONE);
		if (img2.getTag() == null)
			img2.setVisibility(View.GONE);

		// The holder is empty; it only marks the row as built by this adapter.
		row.setTag(viewHolder);
		return row;
	}



	public void setSelectedItem(int selectedIndex) {
		selectedItem = selectedIndex;
	}
	@Override
	public void onClick(View v) {
		Intent intent = new Intent("QBookNotification.action.MenuButtonClicked");

		ImageView img = (ImageView) v;
		String tag = (String) v.getTag();
		String status = null;
		// The new status is the opposite of the current one
		if (isOptionOFF(tag)) {
			status = "ON";
		} else {
			status = "OFF";
		}
		// The activity's drawer (QbookMainActivity or PaintActivity) gives the active submenu.
		BaseActivity activity = (BaseActivity) context;
		// The image flips only when no submenu is active, when the tag starts with the active
		// submenu's name, or for BG and PLAY. Example: with submenu "LANGUAGE" active, tapping
		// "INFO:OFF" leaves the image alone but still broadcasts INFO ON.
		if ((activity.getDrawer().getActiveSubMenu().equals(""))
				|| (tag.startsWith(activity.getDrawer().getActiveSubMenu()))
				||(tag.startsWith("BG"))
				||(tag.startsWith("PLAY")))
				 {
			if (!tag.startsWith("PAINT")) {
				// Paint button is not toggled here
				toggleImageView(img);
			}
		}
		// Every recognised name sends the same intent shape, with NAME set to the tag's prefix and
		// STATUS set to ON or OFF.
		if (tag.startsWith("PLAY")) {
		
			intent.putExtra("NAME", "PLAY");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		} else if (tag.startsWith("BG")) {
			intent.putExtra("NAME", "BG");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		} else if (tag.startsWith("LANGUAGE")) {
			intent.putExtra("NAME", "LANGUAGE");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		} else if (tag.startsWith("RECORDING")) {
			intent.putExtra("NAME", "RECORDING");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		} else if (tag.startsWith("PAINT")) {
			intent.putExtra("NAME", "PAINT");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		} else if (tag.startsWith("GAME")) {
			intent.putExtra("NAME", "GAME");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		}else if (tag.startsWith("INFO")) {
			intent.putExtra("NAME", "INFO");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		} else if (tag.startsWith("SHARE")) {
			intent.putExtra("NAME", "SHARE");
			intent.putExtra("STATUS", status);
			sendBroadcastMessage(intent);
		}
		

	}

	
	
	/**
	 * Every registered button gets the state OFF and its own off background, as toggleImageView
	 * gives it. replace acts on the whole tag, so no button name may contain "ON".
	 */
	public void setButtonsOff() {
		// Keys come from the live table, so only buttons built so far are reset.
		Enumeration<String> names =  buttons.keys();
		
		System.out.println("Display result:");
		
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			ImageView imageView = buttons.get(name);
			
			toggleImageView(imageView, false);
		}
	}

	

	@Override
	public void toggleImageView(ImageView img) {
		this.toggleImageView(img, null);
	}
	
	@Override
	public void toggleImageView(ImageView img,Boolean on) {
		
			// With on null, the target state is the opposite of the tag. Example: "BG:ON" gives on
			// = false, so the tag becomes "BG:OFF" and the image becomes bg_off. A tag whose
			// prefix matches no branch is left unchanged.
			String tag = (String) img.getTag();

			
			if (on == null) {
				// if the parameter On is not set, then to calculate based
				// current status.
				on = isOptionOFF(tag);
			}

			

			if (tag.startsWith("PLAY")) {
				
				if (on) {
					//From OFF to ON
					
					updateImageView(img, tag.replace("OFF", "ON"), R.drawable.stop);
				} else {
					//From on to OFF
					updateImageView(img, tag.replace("ON", "OFF"), R.drawable.play);
				}
			} else if (tag.startsWith("BG")) {
				if (on) {
					updateImageView(img, tag.replace("OFF", "ON"), R.drawable.bg_on);
				} else {
					updateImageView(img,  tag.replace("ON", "OFF"), R.drawable.bg_off);
				}
			} else if (tag.startsWith("LANGUAGE")) {
				if (on) {
					updateImageView(img, tag.replace("OFF", "ON"), R.drawable.language_on);
				} else {
					updateImageView(img,tag.replace("ON", "OFF"), R.drawable.language);
				}
			} else if (tag.startsWith("RECORDING")) {
				
				if (on) {
					updateImageView(img, tag.replace("OFF", "ON"), R.drawable.recording_on);
				} else {
					updateImageView(img, tag.replace("ON", "OFF"), R.drawable.recording);
				}
			} else if (tag.startsWith("PAINT")) {

				if (on) {
					updateImageView(img, tag.replace("OFF", "ON"), R.drawable.paint_on);
				} else {
					updateImageView(img,tag.replace("ON", "OFF"), R.drawable.paint);
				}
			} else if (tag.startsWith("GAME")) {

				if (on) {
					updateImageView(img, tag.replace("OFF", "ON"), R.drawable.game_on);
				} else {
					updateImageView(img, tag.replace("ON", "OFF"),  R.drawable.game);
				}
			}else if (tag.startsWith("INFO")) {

				if (on) {
					updateImageView(img, tag.replace("OFF", "ON"), R.drawable.info_on);
				} else {
					updateImageView(img, tag.replace("ON", "OFF"),  R.drawable.info);
				}
			}
		}
	
	private void sendBroadcastMessage(Intent intent) {
		// Delivered only through LocalBroadcastManager, so only receivers registered with it in
		// this process get the message.
		LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}
	
	/**
	 * Tag and image are set together, so the tag always names the state that the drawable shows.
	 */
	private void updateImageView(ImageView img, String tag, int drawableId){
		
		img.setTag(tag);
		img.setBackgroundResource(drawableId);
	}

	
	/**
	 * Reads the part after the first colon and compares it to "OFF" ignoring case; any other value
	 * counts as on.
	 */
	private boolean isOptionOFF(String tag) {
		
		if (tag.split(":")[1].equalsIgnoreCase("OFF") )
		{
			return true;
		}
				
		return false;
	}


	
	
}
