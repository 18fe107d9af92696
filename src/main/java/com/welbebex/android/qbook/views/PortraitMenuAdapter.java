/*
 * Supplies the portrait drawer menu as a list of image buttons and relays their presses. Each
 * button's tag has the form NAME:ON or NAME:OFF, which both names the button and records its
 * state. A click flips that state and the image through toggleImageView and broadcasts a
 * MenuButtonClicked intent with NAME and STATUS extras. The buttons table lets other code reach
 * buttons by name, and a local AUTO_PLAY_TURNED_OFF broadcast forces the play button back off. The
 * context must be both an Activity and a BaseActivity, because both casts are made.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.activities.BaseActivity;
import com.welbebex.android.qbook.activities.PaintActivity;
import com.welbebex.android.qbook.activities.QbookMainActivity;
import com.welbebex.android.qbook.interfaces.IMenuAdapter;

import java.util.Enumeration;
import java.util.Hashtable;

public class PortraitMenuAdapter extends MenuAdapter implements View.OnClickListener, IMenuAdapter {
	
	/**
	 * This is the action of the local broadcast that resets the play button, and it is also the
	 * receiver's filter.
	 */
	public static String AUTO_PLAY_TURNED_OFF = "QBookNotification.action.AutoPlayTurnedOff";
	
	private int selectedItem;

	/**
	 * Maps each button name to its image view. It is filled only when the host is a
	 * QbookMainActivity, and a rebuilt row replaces the earlier entry under the same name.
	 */
	Hashtable<String, ImageView> buttons;
	Context context;
	
	BroadcastReceiver broadcastReceiver;

	public PortraitMenuAdapter(Context context) {
		super(context, R.layout.drawer_menu_portrait_layout);
		this.context =  context;
		
		buttons = new Hashtable<String, ImageView>();
		final PortraitMenuAdapter self = this;
		
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		broadcastReceiver = new BroadcastReceiver() {
			
			
			@Override
			public void onReceive(Context context, final Intent intent) {
				((Activity) PortraitMenuAdapter.this.context).runOnUiThread(new Runnable() {
			         public void run() 
			         {
			        	 // Only the auto-play action turns the play button off before the list is
			        	 // refreshed. If the play row was never built, only the refresh happens.
			        	 String action = intent.getAction();
			        	 if(AUTO_PLAY_TURNED_OFF == action){
			        		 ImageView playButton = buttons.get("PLAY");
				        	 if (playButton != null)
				        		 toggleImageView(playButton, false);
			        		 self.notifyDataSetChanged();
			        	 }
			         }
			    });
			}
		};
		
		// The adapter never unregisters this receiver itself; it hands it to the host BaseActivity
		// through unregisterAtDestroy.
		broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(AUTO_PLAY_TURNED_OFF));
		((BaseActivity) context).unregisterAtDestroy(broadcastReceiver);
	}

	@Override
	public Hashtable<String,ImageView> getButtons(){
		return buttons;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when its view id equals the requested position. Otherwise
		// a fresh row is inflated and, for the main activity, registered in buttons again.
		if (convertView == null) {
			Log.d("Gravity:", "getView() of PortraitMenyAdaptor.java: null " + position);
			convertView = setUpThumbnail(position, parent);

		} else {

			Log.d("Gravity:", "getView() of PortraitMenyAdaptor.java "
					+ position);

			if (convertView.getId() != position) {
				convertView = setUpThumbnail(position, parent);
			}
		}
		return convertView;
	}

	@SuppressLint("NewApi")
	private View setUpThumbnail(int position, ViewGroup parent) {

		ViewHolder viewHolder = new ViewHolder();
		
		// A new layout is inflated on every call with no parent, so each row gets its own
		// ImageView.
		View convertView = ((Activity)context).getLayoutInflater().inflate(
				R.layout.drawer_menu_portrait_layout, null);
		
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.Drawer_Menu_ImageView);

		Log.d("Gravity:", "setUp setUpThumbnail() of PortraitMenyAdaptor.java");
		Log.d("Debug", "cursor position - " + position);
		
		// The main activity gets play, language, background music, recording and info at positions
		// 0 to 4. getCount reports 6, so position 5 falls through the switch with no tag.
		if (context instanceof QbookMainActivity) {
			switch (position) {
			case 0:
				buttons.put("PLAY", imageView);
				// While auto play runs, play starts with the stop image and ON, so the first click
				// turns it off.
				if (((QbookMainActivity)context).getIsAutoPlay())
				{
					imageView.setImageResource(R.drawable.stop);
					imageView.setTag("PLAY".concat(":").concat("ON"));	
					
				}
				else
				{
					imageView.setImageResource(R.drawable.play);
					imageView.setTag("PLAY".concat(":").concat("OFF"));				
				}
				break;
			case 1:
				imageView.setImageResource(R.drawable.language);
				imageView.setTag("LANGUAGE".concat(":").concat("OFF"));
				buttons.put("LANGUAGE", imageView);
				break;
			case 2:
				// Background music state comes from the default shared preferences and counts as
				// on when the key is absent.
				boolean isBgMusicPlaying = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("Sound.BackgroundMusic", true);
				buttons.put("BG", imageView);
				if (isBgMusicPlaying){
					imageView.setImageResource(R.drawable.bg_on);
					imageView.setTag("BG".concat(":").concat("ON"));
				}
				else{
					imageView.setImageResource(R.drawable.bg_off);
					imageView.setTag("BG".concat(":").concat("OFF"));
				}
				break;
			case 3:
				imageView.setImageResource(R.drawable.recording);
				imageView.setTag("RECORDING".concat(":").concat("OFF"));
				buttons.put("RECORDING", imageView);
				break;
			case 4:
				buttons.put("INFO", imageView);
				imageView.setImageResource(R.drawable.info);
				imageView.setTag("INFO".concat(":").concat("OFF"));
				break;
			}
			imageView.setOnClickListener(this);
		} else {
			// Other hosts get paint, share (shown with the language image) and info. None of these
			// are added to buttons, so setButtonsOff and the auto-play receiver never reach them.
			switch (position) {
			case 0:
				imageView.setImageResource(R.drawable.paint);
				imageView.setTag("PAINT".concat(":").concat("ON"));
				
				break;
			case 1:
				imageView.setImageResource(R.drawable.language);
				imageView.setTag("SHARE".concat(":").concat("OFF"));

				break;
			case 2:
			case 3:
				imageView.setImageResource(R.drawable.info);
				imageView.setTag("INFO".concat(":").concat("OFF"));
				
				break;
			}
			imageView.setOnClickListener(this);
		}
		// A row that no button takes is hidden.
		if (imageView.getTag() == null)
			imageView.setVisibility(View.GONE);

		convertView.setTag(viewHolder);
		return convertView;
	}

	private static class ViewHolder {
		public ImageView imageView;
	}

	@Override
	public int getCount() {
		// A paint host shows only positions 0 and 1, which are paint and share.
		if (context instanceof PaintActivity){
			return 2;
		}
		return 6;
	}

	public void setSelectedItem(int position) {
		this.selectedItem = position;
	}
	
	@Override
	public void onClick(View v) {

		// Notify the activity which menu button was clicked
			
		Intent intent = new Intent("QBookNotification.action.MenuButtonClicked");
		
		
		ImageView buttonImageView = (ImageView) v;
		String tag = (String) v.getTag();
		// STATUS is the state the button is switching to, computed before any toggle: a tag of
		// BG:OFF gives ON.
		String status = isOptionOFF(tag) ? "ON" : "OFF"; 
		BaseActivity activity = (BaseActivity) context;
		// The image is toggled only when no sub menu is active, when the tag starts with the
		// active sub menu's name, or when the button is BG or PLAY. The broadcast below is sent
		// either way.
		if(activity.getDrawer().getActiveSubMenu().equals("") || tag.startsWith(activity.getDrawer().getActiveSubMenu()) || tag.startsWith("BG") || tag.startsWith("PLAY"))
			this.toggleImageView(buttonImageView);
		
		if (tag.startsWith("PLAY"))
		{
			intent.putExtra("NAME", "PLAY");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);			
		}
		else if (tag.startsWith("BG"))
		{
			intent.putExtra("NAME", "BG");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);	
		}
		else if (tag.startsWith("LANGUAGE"))
		{	
			intent.putExtra("NAME", "LANGUAGE");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);			
		}
		else if (tag.startsWith("RECORDING"))
		{
			intent.putExtra("NAME", "RECORDING");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);			
		}
		else if(tag.startsWith("PAINT"))
		{
			intent.putExtra("NAME", "PAINT");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);			
		}
		else if (tag.startsWith("GAME"))
		{
			intent.putExtra("NAME", "GAME");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);			
		}else if(tag.startsWith("INFO")){
			intent.putExtra("NAME", "INFO");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);		
		}
		else if (tag.startsWith("SHARE"))
		{
			intent.putExtra("NAME", "SHARE");
			intent.putExtra("STATUS",status);
			sendBroadcastMessage(intent);
		}
       return;
    }

	/**
	 * Rewrites every registered tag from ON to OFF, with each button's own off image, as
	 * toggleImageView does. String.replace acts on the whole tag, so button names must not
	 * contain "ON".
	 */
	public void setButtonsOff()
	{
		
		Enumeration<String> names = buttons.keys(); 
		System.out.println("Display result:");
		while (names.hasMoreElements()) { 
			String name = names.nextElement();
			ImageView buttonImageView = buttons.get(name);
			toggleImageView(buttonImageView, false);
		} 
		
	}
	
	@Override
	public void toggleImageView(ImageView imageView)
	{
		this.toggleImageView(imageView, null);
	}
	
	@Override
	public void toggleImageView(ImageView imageView, Boolean toOn)
	{
		// With toOn null the current state is inverted, so INFO:OFF becomes INFO:ON with info_on.
		// SHARE has no branch here, so toggling it leaves its tag and image unchanged.
		String tag = (String) imageView.getTag();
		if (toOn == null){
			toOn = this.isOptionOFF(tag);
		}
		
		if (tag.startsWith("PLAY"))
    	{
    		if (toOn){
            	updateImageView(imageView, tag.replace("OFF", "ON"), R.drawable.stop);
	}
    		else{
            	updateImageView(imageView, tag.replace("ON", "OFF"), R.drawable.play);
            }
        }
    	else if (tag.startsWith("BG"))
    	{
    		if (toOn)
    			updateImageView(imageView, tag.replace("OFF", "ON"), R.drawable.bg_on);
    		else
    			updateImageView(imageView, tag.replace("ON", "OFF"), R.drawable.bg_off);    		
    	}
    	else if (tag.startsWith("LANGUAGE"))
    	{
    		if (toOn)
    			updateImageView(imageView, tag.replace("OFF", "ON"), R.drawable.language_on);
    		else
    			updateImageView(imageView, tag.replace("ON", "OFF"), R.drawable.language);
    	}
    	else if (tag.startsWith("RECORDING"))
    	{
    		if (toOn)
    			updateImageView(imageView, tag.replace("OFF", "ON"), R.drawable.recording_on);
    		else
    			updateImageView(imageView, tag.replace("ON", "OFF"), R.drawable.recording);
    	}
    	else if (tag.startsWith("PAINT"))
    	{
    		if (toOn)
    			updateImageView(imageView, tag.replace("OFF", "ON"), R.drawable.paint_on);
    		else
    			updateImageView(imageView, tag.replace("ON", "OFF"), R.drawable.paint);
    	}
    	else if (tag.startsWith("GAME"))
    	{
    		if (toOn)
    			updateImageView(imageView, tag.replace("OFF", "ON"), R.drawable.game_on);
    		else
    			updateImageView(imageView, tag.replace("ON", "OFF"), R.drawable.game);
    	}else if (tag.startsWith("INFO"))
    	{
    		if (toOn)
    			updateImageView(imageView, tag.replace("OFF", "ON"), R.drawable.info_on);
    		else
    			updateImageView(imageView, tag.replace("ON", "OFF"), R.drawable.info);
    	}
	}

	/**
	 * This goes through the local broadcast manager, so only receivers registered in this app
	 * process get it.
	 */
	private void sendBroadcastMessage(Intent intent){
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

	}
	
	private void updateImageView(ImageView imageView,String tag, int drawableId)
	{
		// Tag and image are set together so the tag matches the image shown.
		imageView.setTag(tag);
		imageView.setImageResource(drawableId);
	}
	
	private boolean isOptionOFF(String tag)
	{
		// Requires a NAME:STATE tag. Any state other than OFF, in any case, counts as on, and a
		// tag with no colon throws on index 1.
		String[] tagTokens = tag.split(":");
		if (tagTokens[1].equalsIgnoreCase("OFF"))
			return true;
		else
			return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Rows themselves are never selectable; presses are handled by each ImageView's own click
		// listener set in setUpThumbnail.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}


}
