/*
 * Reads the default display's metrics once, at construction, into public fields. It then uses the
 * density scale factor to name the density bucket and to convert between dp and pixels. The fields
 * are set only in the constructor, so they stay as measured then.
 */
package com.solronix.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DimensionUtils {
    /**
     * Scale factor relative to 160 dpi (1.0 at 160, 2.0 at 320); both conversions and
     * getDensityName depend on it.
     */
    public float mDensity = 0.0f;
    public float mdensityDpi = 0.0f;
    public float mDensity_x = 0.0f;
    public float mDensity_y = 0.0f;
    public int  mPixel_x = 0;
    public int  mPixel_y = 0;
    
    Context mContext;
    
    private DisplayMetrics mDisplayMetrics;
    
    public DimensionUtils(Context context){
        mContext = context;
        
        getDisplayInfo();
    }
    
    /**
     * Needs a context that can return the window service; the metrics come from the default
     * display.
     */
    private void getDisplayInfo(){
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
        
        mDensity = mDisplayMetrics.density;
        mdensityDpi = mDisplayMetrics.densityDpi;
        mDensity_x = mDisplayMetrics.xdpi;
        mDensity_y = mDisplayMetrics.ydpi;
        mPixel_x = mDisplayMetrics.widthPixels;
        mPixel_y = mDisplayMetrics.heightPixels;
        
    }
    
//  ldpi: 120dpi
//  mdpi: 160dpi
//  hdpi: 240dpi
// xhdpi: 320dpi
//xxhdpi: 480dpi
    public String getDensityName(){
        // Checks from the highest threshold down, so the first match wins: a scale of 2.625 fails
        // 4.0 and 3.0 and returns "xhdpi".
        if(mDensity >= 4.0){
            return "xxxhdpi";
        }else if(mDensity >= 3.0){
            return "xxhdpi";
        }else if(mDensity >= 2.0){
            return "xhdpi";
        }else if(mDensity >= 1.5){
            return "hdpi";
        }else if(mDensity >= 1.0){
            return "mdpi";
        }else{
            return "ldpi";
        }
    }
    
    public float convertDpToPixel(float dp){
        // With a scale of 3.0, 16 dp gives 48 pixels.
        return dp * mDensity;
    }
    
    public float convertPixelsToDp(float px){
        // Inverse of convertDpToPixel: 48 pixels at a scale of 3.0 gives 16 dp.
        return px / mDensity;
    }
}
