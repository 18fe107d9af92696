/*
 * Holds one page element's layout, type and display flags, and fills its related data from a
 * SQLite book database only when asked. The constructor stores the fixed attributes. loadAssets
 * then runs one parameterised query per kind of data: always for assets and basic interactions,
 * and, depending on the type code, for event triggers, audio flags, animation options, or text
 * timings plus sub texts. The results land in list fields that the getters return directly, so
 * those getters give null until loadAssets has run. unloadAssets drops part of that data so that
 * the next loadAssets call reads it again.
 */
package com.welbebex.android.qbook.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View class for elements.
 */
public class Element extends AbstractVisibleQBookObject {
  private static final long serialVersionUID = 1001001001009L;

  /**
   * Joins assets to this element through elements_assets, skips any asset whose scale is exactly
   * 2.0, and keeps the link table's sort_order. The bound parameter is the element id.
   */
  private static final String ASSETS_SQL_STR = 
    "SELECT  a.id, identifier, type, width, height, duration, scale, filename, ea.additional_info  FROM assets a, elements_assets ea WHERE ea.asset_id=a.id and ea.element_id=? " +
    " and scale != 2.0 ORDER BY sort_order";
    
  private static final String BASIC_INTERACTIONS_SQL_STR =
    "SELECT * FROM basic_interactions WHERE element_id = ?";
  private static final String ANIMATION_OPTIONS_SQL_STR =
    "SELECT * FROM animation_options WHERE element_id = ?";
  /**
   * DISTINCT collapses duplicate option rows, and loadAssets reads only the first row returned.
   */
  private static final String AUDIO_OPTIONS_SQL_STR = 
    "SELECT DISTINCT loop, auto_start FROM audio_options WHERE element_id = ?";

  private static final String TEXT_TIMINGS_SQL_STR = 
  	  "SELECT * FROM text_timings WHERE element_id = ?";

  /**
   * The aliases idsub, subwidth and subheight keep the sub-text id and size readable alongside the
   * asset columns of the same names. The left join keeps sub texts that have no asset, with their
   * asset columns null.
   */
  private static final String SUB_TEXTS_SQL_STR =
    "SELECT  s.*, a.*,s.id as idsub, s.width as subwidth, s.height as subheight FROM sub_texts s  left join assets a on s.asset_id = a.id WHERE s.element_id = ?";

  /**
   * Four columns are selected, but loadAssets reads only target_identifiers, by name.
   */
  private static final String EVENT_TRIGGER_SQL_STR =
    "SELECT autostart, repeat, target_identifiers, options FROM event_trigger_options WHERE element_id = ?";

  public static final String MINIMISE_BOTTOM_LEFT = "min_button;bottom;left";
  public static final String MINIMISE_BOTTOM_RIGHT = "min_button;bottom;right";
  public static final String MINIMISE_TOP_LEFT = "min_button;top;left";
  public static final String MINIMISE_TOP_RIGHT = "min_button;top;right";
  public static final int MINIMISE_BUTTON_HEIGHT = 62;
  public static final int MINIMISE_BUTTON_WIDTH = 60;
  public static final int MINIMISE_MARGIN = 1;
  
  /**
   * Type codes compared with the type field. In loadAssets only the audio, animation,
   * event-trigger and text-zone codes trigger extra queries beyond assets and basic interactions.
   */
  public static final int TYPE_IMAGE_ZONE =  1; // you touch here
  public static final int TYPE_ANIMATION_ZONE =  2; // targets for animations
  public static final int TYPE_IMAGE_UPLOAD_DISPLAY_ZONE = 10; // display for uploaded photos
  public static final int TYPE_AUDIO_ZONE = 100; // small speaker
  public static final int TYPE_VIDEO_ZONE = 200;
  public static final int TYPE_PARTIAL_VIDEO_HOLDER = 201;
  public static final int TYPE_EVENT_TRIGGER = 400;
  public static final int TYPE_IMAGE_PANEL = 502;
  public static final int TYPE_LINK_ZONE 	=  500;
  public static final int TYPE_BOOK_OWNER	=  600;
  public static final int TYPE_CUSTOM_FIELD = 50001;
  public static final int TYPE_SIGN_VIDEO_BUTTON = 5001;
  public static final int TYPE_TEXT_ZONE = 300; 


  private int type;
  private double scale;
  private boolean hidden;
  private int zOrder;
  
  private double rotationAngle;
  private int loadingPriority;
  
  private String additionalInfo = "";

  /**
   * Set only by loadAssets for audio zones, from the first audio_options row. Otherwise they keep
   * these false defaults.
   */
  private boolean audioLoop = false;
  private boolean autoStart = false;
  private int groupOrder 		= 0 ;
  private int parallaxIntensity 	= 0;

  public boolean isAudioLoop() {
		return audioLoop;
	}

	public boolean isAutoStart() {
		return autoStart;
	}
  private boolean isParallax		= false;
  private int parentId 				= 0;

  private Page page;
  /**
   * A null value here marks the element as not loaded. loadAssets returns early once assets is
   * non-null, and unloadAssets resets it to null.
   */
  private List<Asset> assets = null;
  private List<AnimationOption> animationOptions = null;
  private List<EventTriggerOption> eventTriggers = null;
  private List<BasicInteraction> basicInteractions = null;
  private List<TextTiming> textTimings = null;
  public List<SubText> subTexts = null;

  /**
   * Transient, so it is not serialized and comes back null after deserialization until setView is
   * called again.
   */
  private transient View view;
  

  /**
   * Returns the value just stored, so callers can assign and use it in one expression.
   */
  public String setAdditionalInfo(String additionalInfo) {
	this.additionalInfo = additionalInfo;
	return this.additionalInfo;
  }
  
  public void setView(View view) {
    this.view = view;
  }

  /**
   * scaleFactor goes to the superclass, and scale is the one returned by getScale. isParallax is
   * unboxed, so passing null throws a NullPointerException.
   */
  Element(int id, String identifier, int type, Page page, int zOrder, double scaleFactor, double x, double y, double width, double height, double rotationAngle,
		  int loadingPriority, double scale, boolean hidden, String additionalInfo, Boolean isParallax, int parallaxIntensity, int groupOrder,
		  int parentId) {
    super(id, identifier, scaleFactor, x, y, width, height);
    this.type = type;
    this.page = page;
    this.zOrder = zOrder;
    this.rotationAngle = rotationAngle;
    this.loadingPriority = loadingPriority;
    this.scale = scale;
    this.hidden = hidden;
    this.additionalInfo = additionalInfo;
    this.isParallax = isParallax;
    this.parallaxIntensity = parallaxIntensity;
    this.groupOrder = groupOrder;
    this.parentId = parentId;
    // Video types log their exclusive info string at debug level. Other types construct silently.
    if (type == TYPE_VIDEO_ZONE || type == TYPE_PARTIAL_VIDEO_HOLDER){
        Log.d("Here:", "Element Type:" + type);
        Log.d("Here:", "Element exclusive:" + additionalInfo);}
  }
  
  /**
   * Returns the pageReference element belongs to.
   */
  public Page getPage() {
    return page;
  }
  
  public List<EventTriggerOption> getEventTriggers() {
    return eventTriggers;
  }

  public int getParentID() {
	    return parentId;
	  }
  
  public int getzOrder() {
	    return zOrder;
	  }
  
  public double getRotationAngle() {
    return rotationAngle;
  }
  
  public int getLoadingPriority() {
    return loadingPriority;
  }
  
  public double getScale() {
    return scale;
  }
  
  public boolean isHidden() {
    return hidden;
  }  
  
  public int getType() {
    return type;
  }
  
  public List<Asset> getAssets() {
    return assets;
  }

  public int getGroupOrder() {
	    return groupOrder;
  }

  public List<AnimationOption> getAnimationOptions() {
    return animationOptions;
  }
  
  public List<BasicInteraction> getBasicInteractions() {
    return basicInteractions;
  }
  
  public List<TextTiming> getTextTimings() {
    return textTimings;
  }
  
  public List<SubText> getSubTexts(){
	  return this.subTexts;
  }

  /**
   * Returns the String description of element.
   */
  public String getAdditionalInfo() {
    return additionalInfo;
  }
  
  public View getView() {
    return view;
  }
  
	
  
  /**
   * Loads this element's assets and interactions. If assets are already loaded, does nothing.
   * An error in one query is logged and loading continues with the next one.
   */
  public void loadAssets(SQLiteDatabase db) {

	    // Assets double as the loaded flag, so a second call does no database work.
	    if (assets != null)
	      return;

	    Log.d("WhatAss","Loaded Assets for  Page Number: " + page.getPageNr() + " Element " + getIdentifier() + "  Element Type: " + getType() + " " );
	    
	    Cursor cursor = db.rawQuery(ASSETS_SQL_STR, new String[] { String.valueOf(id) });
	    
	    try {
	      // The list is assigned before iterating, so assets becomes non-null even if a row fails.
	      // Later calls then skip loading, and the list keeps whatever rows were read before the
	      // exception.
	      assets = new ArrayList<Asset>();
	      while (cursor.moveToNext()) {
	        Asset asset = Asset.GetAssetFromCursor(cursor, this);
	        assets.add(asset);
	      }
	    } catch(Exception ex){
	    	Log.i("KIWA_I", "PageId: " + page.getId() + " Element "  + getIdentifier() + " error loading element" + ex.getMessage());
	    } finally {
	      cursor.close();
	    }

	      //Interactions...

	      Log.i("KIWA_I", "BASIC_INTERACTIONS_SQL_STR: started");
	      cursor = db.rawQuery(BASIC_INTERACTIONS_SQL_STR, new String[] { String.valueOf(id) });

	    try {
	      basicInteractions = new ArrayList<BasicInteraction>();
	      while (cursor.moveToNext()) {
	        // Columns are read by position and assume the table's column order. The element id in
	        // column 1 is read but not passed on, since this element is given instead.
	        int interactionId = cursor.getInt(0);
	        int elementId = cursor.getInt(1);
	        // Any non-zero integer counts as true. For example, 2 gives true and 0 gives false.
	        boolean playable = cursor.getInt(2) != 0;
	        boolean stoppable = cursor.getInt(3) != 0;
	        boolean draggable = cursor.getInt(4) != 0;
	        int priority = cursor.getInt(5);
	        String command = cursor.getString(6);

	        BasicInteraction interaction =
	          new BasicInteraction(interactionId, this, playable, stoppable, draggable, priority, command);
	        basicInteractions.add(interaction);

	      }
	    } catch(Exception ex){
	    	Log.i("KIWA_I", "PageId: " + page.getId() + " Element "  + getIdentifier() + " error loading element" + ex.getMessage());
	    } finally {
	      cursor.close();
	    }
	      Log.i("KIWA_I", "BASIC_INTERACTIONS_SQL_STR: finished");

	      // Only event-trigger elements load trigger options.
	      if(this.type == Element.TYPE_EVENT_TRIGGER){
	          cursor = db.rawQuery(EVENT_TRIGGER_SQL_STR, new String[] { String.valueOf(id) });

	        try {
	          eventTriggers = new ArrayList<EventTriggerOption>();

	          // Only the first row is used. The new option is built with autoStart and repeat
	          // false and an empty options string, whatever the row's other columns hold.
	          if(cursor.moveToNext()){
	        	String targetIdentifiers = cursor.getString(cursor.getColumnIndex("target_identifiers"));
	        	 
	        	EventTriggerOption eto = new EventTriggerOption(false, false, targetIdentifiers, "");
	            eventTriggers.add(eto);
	          }
	        } catch(Exception ex){
	        	Log.i("KIWA_I", "PageId: " + page.getId() + " Element "  + getIdentifier() + " error loading element" + ex.getMessage());
	        } finally {
	          cursor.close();
	        }
	      }

	      if(this.type == Element.TYPE_AUDIO_ZONE){
	    	
	    	  cursor = db.rawQuery(AUDIO_OPTIONS_SQL_STR, new String[] { String.valueOf(id) });
	        try {
	          animationOptions = new ArrayList<AnimationOption>();

	          // With no row, audioLoop and autoStart keep their current values.
	          if (cursor.moveToNext()){
		          this.audioLoop = cursor.getInt(0) != 0;
		          this.autoStart = cursor.getInt(1) != 0;
	          }
	        } catch(Exception ex){
	        	Log.i("KIWA_I", "PageId: " + page.getId() + " Element "  + getIdentifier() + " error loading element" + ex.getMessage());
	        } finally {
	          cursor.close();
	        }
	      }

	      if(this.type == Element.TYPE_ANIMATION_ZONE){
	        cursor = db.rawQuery(ANIMATION_OPTIONS_SQL_STR, new String[] { String.valueOf(id) });
	        try {
	        animationOptions = new ArrayList<AnimationOption>();
	        while (cursor.moveToNext()) {
	          // Columns are looked up by name here, so their order in the table does not matter.
	          // This local id shadows the element's id field only inside the loop.
	          int id = cursor.getInt(cursor.getColumnIndex("id"));
	          int elementId = cursor.getInt(cursor.getColumnIndex("element_id"));
	          int frameInterval = cursor.getInt(cursor.getColumnIndex("frame_interval"));
	          boolean loop = cursor.getInt(cursor.getColumnIndex("loop")) != 0;
	          int loopInterval = cursor.getInt(cursor.getColumnIndex("loop_interval"));
	          boolean freezesWhenDone = cursor.getInt(cursor.getColumnIndex("freezes_when_done")) != 0;
	          boolean autoStart = cursor.getInt(cursor.getColumnIndex("auto_start")) != 0;

	          AnimationOption option =
	            new AnimationOption(id, this, frameInterval, loop, loopInterval, freezesWhenDone, autoStart);
	          animationOptions.add(option);
	        }
	        } catch(Exception ex){
	        	Log.i("KIWA_I", "PageId: " + page.getId() + " Element "  + getIdentifier() + " error loading element" + ex.getMessage());
	        } finally {
	          cursor.close();
	        }
	      }
	      
	      
	      if(this.type == Element.TYPE_TEXT_ZONE){
	    	  Log.d("KIWA_I", "TextTiming: Started");

		      	  
		      cursor = db.rawQuery(TEXT_TIMINGS_SQL_STR, new String[] { String.valueOf(id) });
	        try {
	          textTimings = new ArrayList<TextTiming>();
	          

	          while (cursor.moveToNext()){
		          // Columns 0 to 7 are read by position. The timing id and element id here shadow
		          // the fields inside the loop only.
		          int id = cursor.getInt(0);
		          int elemId = cursor.getInt(1);
		          String ident = cursor.getString(2);
		          double start = cursor.getDouble(3);
		          double duration = cursor.getDouble(4);
		          int location = cursor.getInt(5);
		          int length = cursor.getInt(6);
		          int execution_time = cursor.getInt(7);
		          String command = "";
		          
		          // getColumnIndex returns -1 when the table has no command column, so older
		          // databases give an empty command.
		          int commArrayIndex = cursor.getColumnIndex("command");
		          if (commArrayIndex > -1){ 
		        	  command = cursor.getString(commArrayIndex);
		          }
		          
		          TextTiming textTiming = new TextTiming(id, this, ident, start, duration, location, length, execution_time, command);
		          textTimings.add(textTiming);
	          }
	          // The cursor is closed here on success. The finally block checks isClosed so that
	          // the error path also closes it exactly once.
	          cursor.close();
	        } catch(Exception ex){
	        	Log.i("KIWA_I", "PageId: " + page.getId() + " Element "  + getIdentifier() + " error loading element" + ex.getMessage());
	        } finally {
	          if (!cursor.isClosed()) {
	    	        cursor.close();
	    	        
	    	      }
	        }
	          Log.d("KIWA_I", "TextTiming: Finished");

	          Log.d("KIWA_I", "SUB_TEXTS_SQL_STR: Started, elementid: " + id);
	          
	          // Sub texts load only inside the text-zone branch, after the timings, and use the
	          // element's id field again.
	          cursor = db.rawQuery(SUB_TEXTS_SQL_STR, new String[] { String.valueOf(id) });

	        try {
	          subTexts = new ArrayList<SubText>();
	          
	          while (cursor.moveToNext()){
		          // Each row feeds both the SubText and its Asset from the same cursor position.
		          // Asset columns are null when the left join found no asset.
		          SubText subText = SubText.GetSubTextFromCursor(cursor, this, db, Asset.GetAssetFromCursor(cursor, this));
		          subTexts.add(subText);
	          }
	          
	          cursor.close();
	          
	          // attach children to the top-level sub texts
	          for (int i = 0; i < subTexts.size(); i++) {
                  SubText subText = subTexts.get(i);
                  // Rows with parent_sub_text_id 0 are top-level. Each one is given the whole list
                  // so that GetSubTextChildren can pick its children from every loaded row.
                  if (subText.parent_sub_text_id == 0) {
                      SubText.GetSubTextChildren(subText, subTexts);
                  }
              }
	        } catch(Exception ex){
	        	Log.i("KIWA_I", "PageId: " + page.getId() + " Element "  + getIdentifier() + " error loading element" + ex.getMessage());
	        } finally {
	          if (!cursor.isClosed()) {
	    	        cursor.close();
	    	      }
	        }

	          Log.d("KIWA_I", "SUB_TEXTS_SQL_STR: Finished, elementid: " + id);

	          
	      }
  }

  /**
   * Clears only assets, basic interactions and animation options. Because assets is null again,
   * the next loadAssets reruns every query and replaces the remaining lists for matching types.
   */
  public void unloadAssets() {
	    assets = null;
	    basicInteractions = null;
	    animationOptions = null;
	  }
  
  public boolean getIsParallax() {
    return isParallax;
  }
  
  public int getParallaxIntensity() {
    return parallaxIntensity;
  }
}
