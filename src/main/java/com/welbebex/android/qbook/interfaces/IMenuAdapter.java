package com.welbebex.android.qbook.interfaces;

import android.widget.ImageView;

import java.util.Hashtable;

/**
 * A drawer menu whose buttons keep their state in their tags ("NAME:ON" or "NAME:OFF").
 */
public interface IMenuAdapter {

    Hashtable<String, ImageView> getButtons();

    void toggleImageView(ImageView imageView);

    void toggleImageView(ImageView imageView, Boolean toOn);
}
