/*
 * Image view that tints its image from a color state list read from its ImageViewColor styled
 * attribute; whenever the view's drawable state changes, the color for the new state becomes the
 * image's color filter, with transparent when no state matches.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.seldetra.synchronizeultimate.R;

public class ImageViewColor extends AppCompatImageView {

	/**
	 * Null when the one-argument constructor was used or the attribute is unset;
	 * drawableStateChanged then skips tinting.
	 */
	private ColorStateList tintList;

	public ImageViewColor(Context context) {
		super(context);
	}

	public ImageViewColor(Context context, AttributeSet attr) {
		super(context, attr);

		readAttributes(context, attr, 0);
	}

	public ImageViewColor(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);

		readAttributes(context, attr, defStyle);
	}

	@SuppressLint("NewApi")
	private void applyTint() {
        int colorFiltered = tintList.getColorForState(this.getDrawableState(), Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT>=8) setColorFilter(colorFiltered);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewColor);
		// Index 0 is the first attribute of the ImageViewColor styleable.
		this.tintList = a.getColorStateList(0);
		a.recycle();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		if (this.tintList != null && this.tintList.isStateful()) applyTint();
	}

	@SuppressLint("NewApi")
	public void setColorFilter(ColorStateList tint) {
		this.tintList = tint;

		// The given list is applied at once for the current state; a null list throws here.
		int colorFiltered = tintList.getColorForState(this.getDrawableState(), Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT>=8) super.setColorFilter(colorFiltered);
	}
    
}
