/*
 * Draws a round, shadowed button with a centred bitmap icon and adds it to an activity's content
 * view. Builder collects the colour, gravity, margins and icon and sizes the view at 72dp square.
 * Its build step creates the view, applies the colour through initPaints and then the scaled icon
 * through setIconDrawable, and adds the view with FrameLayout params. onDraw paints the circle
 * with fillPaint and the icon with bitmapPaint, so both paints and the icon must be set before the
 * first draw; build sets them. The view dims while it is pressed.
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

import com.seldetra.synchronizeultimate.util.AppUtils;

public class FloatingActionButton2
        extends View
{

    Paint fillPaint;

    Bitmap icon;
    Paint bitmapPaint;

    Context context;

    static {
        new OvershootInterpolator();
        new AccelerateInterpolator();
    }

    public FloatingActionButton2(Context context) {
        super(context);
        this.context = context;
        initPaints(Color.WHITE);

    }

    /**
     * Takes height before width but passes them to createScaledBitmap as width then height;
     * setIconDrawable passes equal values, so the order does not matter there.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newHeight, int newWidth) {
        return Bitmap.createScaledBitmap(bitmapToScale, newWidth, newHeight, true);
    }

    @SuppressLint("NewApi")
    public void initPaints(int color) {

        setWillNotDraw(false);
        // Shadow layers on shapes are drawn only by software rendering when hardware acceleration
        // is on, so the view uses a software layer from API 11 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        // Blur radius 10px, shifted 3.5px down, black at alpha 100 of 255; the circle's radius
        // leaves room around it for this shadow.
        fillPaint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

        // Prepare the paint for the bitmap
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        invalidate();
    }

    /**
     * @param drawable The icon
     * @param size     The size of the view
     */
    public void setIconDrawable(Drawable drawable, int size) {
        // The drawable must be a BitmapDrawable or the cast throws. The side is 76.9% of size less
        // 30dp in pixels: a size of 144 gives (int)110.7 = 110, minus that dp value.
        this.icon = scaleBitmap(
                ((BitmapDrawable) drawable).getBitmap(),
                (int) (size * 0.769) - AppUtils.dpToPx(context, 30),
                (int) (size * 0.769) - AppUtils.dpToPx(context, 30)
        );
        invalidate();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDraw(Canvas canvas) {

        // Being clickable lets the base onTouchEvent consume ACTION_DOWN, so the later ACTION_UP
        // that restores the alpha reaches this view.
        this.setClickable(true);

        // Draw the circle
        int width = (getWidth() / 2);
        int height = (getHeight() / 2);
        // A radius of width/2.6 gives about 55.4px on a 144px view, a circle about 110.8px across,
        // centred in the square.
        float radius = (float) (getWidth() / 2.6);
        canvas.drawCircle(width, height, radius, fillPaint);

        // Draw the icon
        canvas.drawBitmap(icon, (getWidth() - icon.getWidth()) / 2, (getHeight() - icon.getHeight()) / 2, bitmapPaint);
    }

    /**
     * Dims to 60% alpha while pressed and restores full alpha on release; setAlpha exists only
     * from API 11, hence the check.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setAlpha(1.0f);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setAlpha(.6f);
            }
        }
        return super.onTouchEvent(event);
    }

    public void setFloatingActionButtonColor(int color) {
        initPaints(color);
    }




    static public class Builder {
        private final Activity activity;
        private FrameLayout.LayoutParams layoutParams;
        int gravity = Gravity.BOTTOM | Gravity.RIGHT;
        int color = Color.WHITE;
        Drawable icon;
        int size = 0;
        float density = 0;

        private int dpToPx(int dp, float density) {
            // Rounds to the nearest pixel: 72dp at density 1.5 is 108 + 0.5 = 108.5, which the
            // cast truncates to 108.
            return (int) ((dp * density) + 0.5f);
        }

        public Builder(Activity activity) {

            this.density = activity.getResources().getDisplayMetrics().density;

            this.size = dpToPx(72, density);
            layoutParams = new FrameLayout.LayoutParams(size, size);
            layoutParams.gravity = gravity;

            this.activity = activity;

        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setMargins(int left, int top, int right, int bottom) {
            layoutParams.setMargins(dpToPx(left, density), dpToPx(top, density), dpToPx(right, density), dpToPx(bottom, density));
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        /**
         * The activity's content view must already exist, because the button is added to the view
         * found at android.R.id.content.
         */
        public FloatingActionButton2 build() {
            FloatingActionButton2 fab = new FloatingActionButton2(activity);
            fab.setFloatingActionButtonColor(color);
            fab.setIconDrawable(icon, layoutParams.width);
            // setGravity only stores the field, so the gravity is copied into the params here; the
            // constructor copied only the default.
            layoutParams.gravity = gravity;
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(fab, layoutParams);
            return fab;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }
    }
}
