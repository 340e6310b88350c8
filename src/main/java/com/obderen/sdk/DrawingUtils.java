package com.obderen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Utility for workin with graphical aspects of the SDK.
 */
class DrawingUtils {
	private static final String TAG = "com.obderen.sdk";
	
	private static final String RESOURCE_PATH = "/com/obderen/res";
	private static final String DRAWABLE_RESOURCE_CLOSE_BUTTON = "close_active.png";
    public static  int SHADE_OF_YELLOW = Color.parseColor("#FFBB33");

	
	/**
	 * Returns the screen size. Handles both the new and old method to get the size - depending on the API level of the platform.
	 * @param context
	 * @return
	 */
	@SuppressLint("NewApi")
	public static Point getScreenSize(Context context) {
        // Get size of screen
    	Point size;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screen_width;
        int screen_height;
        
        // getSize() exists only from API 13. Older platforms use the deprecated
        // getWidth()/getHeight(). Both branches produce the same width/height pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	// Method introduced in API >= 13
            size = new Point();
            wm.getDefaultDisplay().getSize(size);
	        screen_width=size.x;
	        screen_height=size.y;
        } else {
        	// Deprecated method in API >= 13
            Display d = wm.getDefaultDisplay();
	        screen_width = d.getWidth();
	        screen_height = d.getHeight();
        }

        ObderenLogger.v(TAG, String.format("Screen size: width=%d height=%d", screen_width, screen_height));
        
        return new Point(screen_width, screen_height);
	}
	
    public enum ScaleType {
    	WIDTH,
    	HEIGHT,
    	NONE
    }
    
    /**
     * Determines along which dimension an image should be scaled to fit the screen.
     * 
     * No scaling is needed if the image is smaller than the screen in both x and y. Otherwise the image is scaled
     * by width if it is wider than high relative to the screen, else by height.
     * 
     * @param iw image width
     * @param ih image height
     * @param sw screen width
     * @param sh screen height
     * 
     * @return NONE, WIDTH or HEIGHT
     */
    public static ScaleType getScaleType(int iw, int ih, int sw, int sh) {
    	// NONE is returned only when the image is strictly smaller in both dimensions. An image
    	// exactly as wide as the screen still goes on to the ratio comparison.
    	if (sw>iw && sh>ih)
    		return ScaleType.NONE;

    	// A zero height leaves its ratio at 0 rather than dividing by zero. With ih == 0 the image
    	// ratio is 0, so the result is HEIGHT for any positive screen ratio.
    	float screen_ratio=0;
    	if (sh>0) screen_ratio = (float) sw / (float) sh;
    	
    	float image_ratio=0;
    	if (ih>0) image_ratio = (float) iw / (float) ih;
    	
    	// Example: an 800x400 image has ratio 2.0 and a 480x800 screen has ratio 0.6, so the image
    	// is scaled by WIDTH.
    	if (image_ratio>screen_ratio) {
    		// The image is wider than high relative to the screen. Scale based on screen width
    		return ScaleType.WIDTH;
    	}
    	return ScaleType.HEIGHT;
    }

    /**
     * Returns the URL for a drawable resource specific for the density class of the device - according to the Android SDK.
     * @param activity - used for screen density measurement
     * @param drawableResource - filename of the drawable resource
     * @return URL or null if no resource can be found at all.
     */
    private static URL urlForDrawableResource(Activity activity, String drawableResource) {
    	DisplayMetrics metrics = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	String densityPath;
    	// Only exact matches of these three density constants are recognised. Any other densityDpi
    	// value, including higher or in-between ones, falls back to the plain /drawable/ folder.
    	switch (metrics.densityDpi) {
    	case DisplayMetrics.DENSITY_HIGH:
    		densityPath = "/drawable-hdpi/";
    		break;
    	case DisplayMetrics.DENSITY_XHIGH:
    		densityPath = "/drawable-xhdpi/";
    		break;
    	case DisplayMetrics.DENSITY_XXHIGH:
    		densityPath = "/drawable-xxhdpi/";
    		break;
    	default:
    		// Default to normal density
    		densityPath = "/drawable/";
    		break;
    	}

    	String resourcePath = RESOURCE_PATH + densityPath + drawableResource;
    	// The leading "/" makes this an absolute classpath lookup through DisplayBannerActivity's
    	// class loader, so the image must be packaged inside the jar, not in the app's res folder.
    	URL result =  DisplayBannerActivity.class.getResource(resourcePath);
    	if (result==null) {
    		ObderenLogger.e(TAG, "Cannot find resource " + drawableResource + " at path: " + resourcePath);
    	}
    	return result; 
    }
    
    /**
     * Loads the close button depending on DPI - as defined by the Android SDK.
     * @param activity - activity that is displaying the button.
     * @return
     */
    public static Bitmap getCloseButton(Activity activity) {
    	URL url = null;
    	InputStream is = null;
    	Bitmap bm = null;
    	try {
    		url = urlForDrawableResource(activity, DRAWABLE_RESOURCE_CLOSE_BUTTON);
    		// A missing resource returns null before any stream is opened, so the finally block
    		// has nothing to close.
    		if (url == null) return null;
    		ObderenLogger.d(TAG, String.format("Use high res close button: %s", url.toString() ));
    		is = url.openStream();
    		// decodeStream returns null for data it cannot decode, so callers must handle null
    		// here as well as for a missing resource.
    		bm = BitmapFactory.decodeStream(is);
    	} catch (IOException ioe) {
    		ObderenLogger.e(TAG, "Error loading close button resource: " + ioe.getMessage());
    	} finally {
    		try {
    			// Closing in finally releases the stream on both the success and the IOException
    			// path.
    			if (is!=null) is.close();
    		} catch (IOException e) {
    			ObderenLogger.w(TAG, "Error closing input stream. " + e.getMessage());
    		}
    	}
    	return bm;
    }

    /**
     * Returns a LayerDrawable that draws a border around a view that is set as the background.
     * 
     * @param color - e.g. Color.WHITE
     * @return
     */
	public static LayerDrawable getBorder(int color) {
		RectShape rect = new RectShape();
		ShapeDrawable border = new ShapeDrawable(rect);
		
		// Control the properties of the border lines
		border.getPaint().setColor(color);
		border.getPaint().setStyle(Paint.Style.STROKE);
		// The stroke width is in raw pixels and is not scaled by screen density.
		border.getPaint().setStrokeWidth(2);
		
		// Wrap the border in a layer drawable
		return new LayerDrawable( new Drawable[]{ border } );
	}
}
