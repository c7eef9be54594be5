/*
 * Draws a filled circle with a soft drop shadow and a bitmap icon centered on it, and dims itself
 * to 60% opacity while pressed. The nested Builder sizes the button as a 72dp square and collects
 * color, icon, gravity and margins. build() then creates the view, applies the color, scales the
 * icon to the square's width and adds the view to the activity's content frame. initPaints runs in
 * the constructor so both paints exist before any draw, and an icon must be set before the first
 * draw because onDraw draws it.
 */
package com.seldetra.synchronizeultimate.classes.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.seldetra.synchronizeultimate.util.DialogHelper;

/**
 * Round floating action button drawn on a canvas, with a shadow and a centered icon.
 */
public class FloatingActionButton extends View {

	Context context;
    Paint circlePaint;
    Paint bitmapPaint;
    Bitmap icon;
    private static final OvershootInterpolator interpolator = new OvershootInterpolator();
    private static final AccelerateInterpolator smootherInterpolator = new AccelerateInterpolator();

	public FloatingActionButton(Context context) {
		super(context);
		this.context = context; 
		initPaints(Color.WHITE);

	}

	/**
	 * Casts to BitmapDrawable, so other drawable types fail here. The icon side is 0.769 of size,
	 * which matches the circle's diameter (2/2.6 of the width), minus 30dp of padding. With size
	 * 144px that is 110px less the 30dp offset, and both sides get that value, so the icon is made
	 * square.
	 */
	public void setIcon(Drawable i, int size) {
        icon = scaleBitmap(((BitmapDrawable) i).getBitmap(), ((int) (size * .769)) - DialogHelper.dpToPx(context, 30), ((int) (size * .769)) - DialogHelper.dpToPx(context, 30));
    
        invalidate();		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDraw(Canvas canvas) {
		// Being clickable makes super.onTouchEvent consume the gesture. The view then keeps
		// getting events after ACTION_DOWN and sees the ACTION_UP that restores full opacity.
		setClickable(true);
        // Radius is width/2.6, about 38% of the width, which leaves a margin for the shadow; at
        // 144px wide the radius is about 55px.
        canvas.drawCircle(getWidth()/2,getHeight()/2,(float)((float)getWidth()/2.6),circlePaint);
        canvas.drawBitmap(icon, (getWidth() - icon.getWidth())/2, (getHeight() - icon.getHeight())/2, bitmapPaint);
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (event.getAction() == MotionEvent.ACTION_UP)
		       setAlpha(1f);
		    else if (event.getAction() == MotionEvent.ACTION_DOWN)
		       setAlpha(0.6f);
		}

	    return super.onTouchEvent(event);		
	}
	
	public void setFloatingActionButtonColor(int color){
        initPaints(color);
    }

    /**
     * Takes height before width but passes them to createScaledBitmap in its width, height order;
     * filtering is on for smoother scaling.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight, int newWidth) {
        return Bitmap.createScaledBitmap(bitmapToScale, newWidth, newHeight, true);
    }

    @SuppressLint("NewApi")
	public void initPaints(int circleColor){

        setWillNotDraw(false);
    	
    	// Software layer so the shadow layer is drawn
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // Fresh paints are built on every call, so changing the color replaces both paints and
        // redraws.
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(circleColor);
        circlePaint.setStyle(Paint.Style.FILL);
        // The shadow has a 10px blur, sits 3.5px lower than the circle and is black at alpha 100
        // of 255.
        circlePaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        invalidate();
    }
    
    public static class Builder {

        Drawable drawable;
        int gravity = Gravity.BOTTOM | Gravity.RIGHT;
        int color = Color.WHITE;
        int size = 0;

        float density = 0f;

        private final Activity activity;
        private FrameLayout.LayoutParams layoutParams;

        /**
         * The constructor for the builder takes an {@link Activity} to associate
         * the button to.
         */
        public Builder(Activity activity) {
            density = activity.getResources().getDisplayMetrics().density;
            // 72dp is converted to pixels once here, and no setter changes it; at density 2.0 the
            // button is 144px square.
            size = toPixels(72, density);
            layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = gravity;
            this.activity = activity;
        }

        /**
         * Sets the margins, given in dp.
         */
        public Builder setMargins(int left, int top, int right, int bottom) {
            layoutParams.setMargins(
                    toPixels(left, density),
                    toPixels(top, density),
                    toPixels(right, density),
                    toPixels(bottom, density));
            return this;
        }

        /**
         * Sets the gravity.
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Sets the button icon to use.
         */
        public Builder setIcon(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        /**
         * Sets the button color.
         */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * Creates a new FloatingActionButton by inserting a new one into the
         * current View hierarchy.
         *
         * @return the new FloatingActionButton instance
         */
        public FloatingActionButton build() {
            FloatingActionButton fab = new FloatingActionButton(this.activity);
            fab.setFloatingActionButtonColor(this.color);
            fab.setIcon(this.drawable, layoutParams.width);
            // Gravity reaches the layout params only here, so setGravity works whenever it is
            // called before build, while setMargins writes into the params at once.
            layoutParams.gravity = this.gravity;
            ((ViewGroup) this.activity.findViewById(android.R.id.content)).addView(fab, this.layoutParams);
            return fab;
        }

        /**
         * Converts dp to px.
         */
        private int toPixels(int dip, float density) {
            // Adding 0.5 before truncation rounds positive values to the nearest pixel: 10dp at
            // density 0.75 gives 7.5 + 0.5 = 8.
            return (int) (dip * density + 0.5f);
        }

    }

}
