/*
 * Combines two images into one and measures the display. overlayDrawable stacks a top drawable
 * over a bottom one in a LayerDrawable and pins it toward a corner with insets. overlayBitmap
 * paints two bitmaps onto a new ARGB_8888 canvas. getScreenSize tries three ways of reading the
 * default display's pixel size in turn. In both overlay methods a null image on either side
 * returns the other one unchanged, and nothing new is built.
 */
package com.seldetra.synchronizeultimate.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class GraphicsUtils {

	@SuppressLint("NewApi")
	public static Drawable overlayDrawable(Context c, String position, Drawable bottomImage, Drawable topImage){
		
		if(topImage==null){
			return bottomImage;
		}else if(bottomImage==null){
			return topImage;
		}
		
		Drawable[] layers = new Drawable[2];
		layers[0] = bottomImage;
		layers[1] = topImage;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		
		// Each inset is five sixths of the top image's intrinsic size, divided before scaling. A
		// 64x64 top image gives 64/6 = 10, times 5 = 50, so the layer is pulled in by 50 on the
		// two sides facing away from the chosen corner. Any position not listed falls back to the
		// bottomleft insets.
		if(position.equals("bottomleft"))
			layerDrawable.setLayerInset(1, 0, (topImage.getIntrinsicHeight()/6)*5, (topImage.getIntrinsicWidth()/6)*5, 0);
		else if(position.equals("topleft"))
			layerDrawable.setLayerInset(1, 0, 0, (topImage.getIntrinsicWidth()/6)*5, (topImage.getIntrinsicHeight()/6)*5);
		else if(position.equals("bottomright"))
			layerDrawable.setLayerInset(1, (topImage.getIntrinsicWidth()/6)*5, (topImage.getIntrinsicHeight()/6)*5, 0, 0);
		else if(position.equals("topright"))
			layerDrawable.setLayerInset(1, (topImage.getIntrinsicWidth()/6)*5, 0, 0, (topImage.getIntrinsicHeight()/6)*5);
		else
			layerDrawable.setLayerInset(1, 0, (topImage.getIntrinsicHeight()/6)*5, (topImage.getIntrinsicWidth()/6)*5, 0);
		return layerDrawable;
	}
	
	
	public static Bitmap overlayBitmap(Context c, String position, Bitmap bmp1, Bitmap bmp2) {
		if(bmp2==null){
			return bmp1;
		}else if(bmp1==null){
			return bmp2;
		}
		
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bmp1, 0, 0, null);
	    
	    // Only "center" draws the second bitmap, offset so the two centres meet: a 100x100 base
	    // under a 40x20 image gives an offset of (30, 40). Any other position returns a same-size
	    // copy of the first bitmap alone.
	    if(position.equals("center"))
	    	canvas.drawBitmap(bmp2, ( bmp1.getWidth()/2 - bmp2.getWidth()/2), ( bmp1.getHeight()/2 - bmp2.getHeight()/2), null);
	    return bmOverlay;
	}
	
	
	@SuppressLint("NewApi")
	public static int[] getScreenSize(Context c){
		Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int tempwidth=0;
		int tempheight=0;
		
		// raw size through hidden Display methods, falling back to getSize and the deprecated getters
		try {
			Method mGetRawW = Display.class.getMethod("getRawWidth");
			Method mGetRawH = Display.class.getMethod("getRawHeight");
			tempwidth = (Integer) mGetRawW.invoke(display);
			tempheight = (Integer) mGetRawH.invoke(display);
		} catch (Exception e) {
			tempheight = 0;
		}
		
     	// A size below 10 on either side counts as not found. Each later method therefore runs
     	// only when the earlier ones threw or gave such a value.
     	if (Build.VERSION.SDK_INT >= 13 && (tempwidth < 10 || tempheight < 10)){
     		try
     		{
     			Point tmp = new Point();
               display.getSize(tmp);
               tempwidth = tmp.x;
               tempheight = tmp.y;
         	}
     		catch(Exception ex){}
     	}
     	
     	if (tempwidth < 10 || tempheight < 10){
     		try
     		{
               tempwidth = display.getWidth();
               tempheight = display.getHeight();
         	}
     		catch(Exception ex){}
     	}
		
		int[] return_ = { tempwidth, tempheight };
		return return_;
	}
	
}
