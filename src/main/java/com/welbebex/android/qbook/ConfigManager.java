/*
 * Reads book settings from string and string-array resources and converts them to typed values. A
 * single lazily created instance keeps the context passed to the first GetInstance call, and later
 * calls return that instance and ignore their argument. Each getter re-reads its resource on every
 * call and parses it through one of the private helpers. Text that doesn't parse as a number makes
 * a numeric getter throw NumberFormatException. Flags read any text other than "true", ignoring
 * case, as false.
 */
package com.welbebex.android.qbook;

import android.content.Context;

import com.kiwadigital.android.qbook.R;

public class ConfigManager {
	private Context mContext;
	private static ConfigManager mInstance;

	private ConfigManager(Context context){
        mContext = context;
	}
	
	/**
	 * Only the first caller's context is stored, so passing the application context, as
	 * QBookApplication does, keeps it valid for the process lifetime.
	 */
	public static ConfigManager GetInstance(Context context){
		if (mInstance == null){
			mInstance = new ConfigManager(context);
		}
		
		return mInstance;
	}
	
	public double getFontScaleAdjustment(){
		return this.getDouble(R.string.FontAdjustFactor);
	}
	
	public double GetParagraphAdjustFactorWidth(){
        return this.getDouble(R.string.ParagraphAdjustFactorWidth);
	}

    public double GetParagraphAdjustFactorHeight(){
        return this.getDouble(R.string.ParagraphAdjustFactorHeight);
    }

    public double GetParagraphAdjustFactorX(){
        return this.getDouble(R.string.ParagraphAdjustFactorX);
    }

    public double GetParagraphAdjustFactorY(){
        return this.getDouble(R.string.ParagraphAdjustFactorY);
    }


    /**
     * Border drawing follows the DebugMode resource; no separate debug-border setting exists.
     */
    public Boolean DrawDebugBorder() {
        return this.getBoolean(R.string.DebugMode);
    }

    public float textSpacing(){
        return this.getFloat(R.string.TextSpacing);
    }

    public int getFontBaseScreenHeight(){
        return this.getInt(R.string.FontBaseScreenHeight);
    }

    public int getFontPixelAdjustment() {
        return this.getInt(R.string.FontPixelAdjustment);
    }

    /**
     * Returned as the raw resource text with no parsing or validation.
     */
    public String backgroundColor(){
        return this.mContext.getString(R.string.BackgroundColor);
    }

    public Boolean showTopCreditImage() {
        return this.getBoolean(R.string.ShowTopCreditImage);
    }

    public Boolean showBottomCreditImage() {
        return this.getBoolean(R.string.ShowBottomCreditImage);
    }

    public Boolean showSoundButton() {
        return this.getBoolean(R.string.ShowSoundButton);
    }

    /**
     * Returned as text, not converted to a number.
     */
    public String APKExpansionSize() {
        return this.mContext.getString(R.string.APKExpansionSize);
    }

    public Boolean isComic() {
        return this.getBoolean(R.string.IsComic);
    }

    public Boolean hasAUVideo()  {
        return this.getBoolean(R.string.HasAUVideo);
    }

    public Boolean hasNZVideo() {
        return this.getBoolean(R.string.HasNZVideo);
    }

    public Boolean hasUSVideo() {
        return this.getBoolean(R.string.HasUSVideo);
    }

    /**
     * Entries come back exactly as stored in the array resource; no time parsing happens here.
     */
    public String[] NZSignVideoStartTimes() {
        return this.getStringArray(R.array.NZSignVideoStartTimes);
    }

    public String[] AUSignVideoStartTimes() {
        return this.getStringArray(R.array.AUSignVideoStartTimes);
    }

    public String[] USSignVideoStartTimes() {
        return this.getStringArray(R.array.USSignVideoStartTimes);
    }

    public Boolean isSignLanguageBook() {
        return this.getBoolean(R.string.IsSignLanguageBook);
    }

    public Boolean showMultiLanguageButton() {
        return this.getBoolean(R.string.ShowMultiLanguageButton);
    }

    public Boolean showSignLanguageButton() {
        return this.getBoolean(R.string.ShowSignLanguageButton);
    }

    public String defaultLanguageName() {
        return this.mContext.getString(R.string.DefaultLanguageName);
    }

    public Boolean useChapterInsteadOfLanguage() {
        return this.getBoolean(R.string.UseChapterInsteadOfLanguage);
    }

    public Boolean hasPlayStorePage() {
        return this.getBoolean(R.string.HasPlayStorePage);
    }

    public String vendorNamePlayStore() {
        return this.mContext.getString(R.string.vendorNamePlayStore);
    }

    public String[] playStoreItems() {
        return this.getStringArray(R.array.PlayStoreItems);
    }

	/**
	 * Float.parseFloat throws NumberFormatException on text that is not a number.
	 */
	private float getFloat(int id){
		return Float.parseFloat(this.mContext.getString(id));
	}

    /**
     * Boolean.parseBoolean never throws: "True" gives true, while "yes", "1" or empty text give
     * false.
     */
    private Boolean getBoolean(int id){
        return Boolean.parseBoolean(this.mContext.getString(id));
    }

    /**
     * Returns a boxed Double, which the double getters unbox.
     */
    private Double getDouble(int id){
        return Double.parseDouble(this.mContext.getString(id));
    }

    /**
     * Parsing as double first lets "720" and "720.9" both work; the cast truncates toward zero, so
     * "720.9" gives 720 and "-1.5" gives -1, and values beyond int range clamp to
     * Integer.MAX_VALUE or MIN_VALUE.
     */
    private int getInt(int id){
        return (int) Double.parseDouble(this.mContext.getString(id));
    }

    /**
     * String arrays are read through Resources, since Context has no direct string-array getter.
     */
    private String[] getStringArray(int id){
        return this.mContext.getResources().getStringArray(id);
    }
}
