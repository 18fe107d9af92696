/*
 * Spreads text out by putting a non-breaking space between every pair of characters and narrowing
 * or widening those spaces with a horizontal scale span. setText keeps the caller's text and
 * passes the spaced, spanned copy to TextView. getText returns the unspaced original. setSpacing
 * re-applies the spacing to that stored text.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class LetterSpacingTextView extends TextView {
	
	private float spacing = Spacing.NORMAL;

    // Set by setText, which TextView's constructor already calls; an initializer would run after it.
    private CharSequence originalText;
    
    public class Spacing{
    	
    	public static final float NORMAL = 0f;
    }

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getSpacing() {
        return this.spacing;
    }

    public void setSpacing(float spacing) {
    	this.spacing = spacing;
        applySpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        applySpacing();
    }

    @Override
    public CharSequence getText() {
        // Returns the text without the inserted spaces, so callers never see the padding.
        return originalText;
    }

    private void applySpacing() {

    	
		// Null is skipped here so that an unset text leaves the view unchanged.
		if (originalText == null)
			return;
		StringBuilder builder = new StringBuilder();
		
		for(int i = 0; i < originalText.length(); i++) {
			builder.append(originalText.charAt(i));
			if(i+1 < originalText.length()) {
				builder.append("\u00A0");
			}
		}
		SpannableString finalText = new SpannableString(builder.toString());
		if(builder.toString().length() > 1) {
			for(int i = 1; i < builder.toString().length(); i+=2) {
				finalText.setSpan(new ScaleXSpan((spacing+1) / 10), i, i+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		super.setText(finalText, BufferType.SPANNABLE);

    }
}
