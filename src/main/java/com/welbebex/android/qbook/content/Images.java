/*
 * Supplies a fixed, ordered list of five tutorial drawable ids, built in the constructor of each
 * instance.
 */
package com.welbebex.android.qbook.content;

import com.kiwadigital.android.qbook.R;

import java.util.ArrayList;

/**
 * Holds the drawable ids of the tutorial images.
 */

public class Images {

  
  private ArrayList<Integer> imageId = new ArrayList<Integer>();
  
  public Images() {
    
    imageId.add(R.drawable.tutorial1);
    imageId.add(R.drawable.tutorial2);
    imageId.add(R.drawable.tutorial3);
    imageId.add(R.drawable.tutorial4);
    imageId.add(R.drawable.tutorial5);
   
  }

  /**
   * Returns the field itself, so a caller's changes alter this instance's list.
   */
  public ArrayList<Integer> getImageItem() {
    return imageId;
  }

  
}
