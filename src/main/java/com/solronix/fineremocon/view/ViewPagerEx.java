/*
 * A ViewPager that records where each touch starts and measures the horizontal drag when the
 * finger lifts. A drag toward the start from page 1, or toward the end from the next-to-last page,
 * is still handed to ViewPager, and then the pager is sent back to that page with an animation.
 * Every other event goes straight to ViewPager's own handler, so paging works as usual between
 * those two pages.
 */
package com.solronix.fineremocon.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ViewPagerEx  extends ViewPager {
	private final static String TAG = "ViewPagerEx";
	private float mInitialMotionX = 0;
	private boolean mDragging = false;
	
    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {       	
    	 // Masking with 0xFF strips the pointer index bits, the same as ACTION_MASK.
    	 final int action = ev.getAction() & 0xFF;
         switch (action) {
	         // Record the starting position
	         case MotionEvent.ACTION_DOWN: {
	        	 Log.d(TAG, "ACTION_DOWN : "+ev.getX());
	        	 mInitialMotionX = ev.getX();
	        	 mDragging = true;
	        	 break;
	         }
	         // Start tracking a drag if none is in progress
	         case MotionEvent.ACTION_MOVE: {
	        	 Log.d(TAG, "ACTION_MOVE : "+ev.getX());
	        	 
	        	 // Records a start point only if no ACTION_DOWN set one, so a drag that begins
	        	 // without a down event still gets a reference x.
	        	 if (!mDragging) {
	        		 mDragging = true;
		        	 mInitialMotionX = ev.getX();
	        	 }
	        	 break;
	         }
	         // Clean up and keep the pager off the first and last pages
	         case MotionEvent.ACTION_UP: {
	        	 // Example: down at x = 300 and up at x = 420 gives deltaX = 120, a rightward
	        	 // drag. On item 1 the pager is returned to item 1. A tap with deltaX = 0 also
	        	 // matches.
	        	 int deltaX = (int) (ev.getX() - mInitialMotionX);
	        	 
	        	 Log.d(TAG, "ACTION_UP : "+(deltaX));
	        	 
	        	 mDragging = false;
	        	 mInitialMotionX = 0;
	        	 if (getCurrentItem() == 1 && deltaX >= 0) {
	        		 // ViewPager handles the release first so its own drag ends. setCurrentItem
	        		 // then overrides the page it settled toward.
	        		 boolean result = super.onTouchEvent(ev);
	        		 setCurrentItem(1, true);
	        		 return result;
	        	 } else if (getCurrentItem() == getAdapter().getCount() - 2 && deltaX <= 0) {
	        		 boolean result = super.onTouchEvent(ev);
	        		 setCurrentItem(getAdapter().getCount() - 2, true);
	        		 return result;
	        	 }
	        	 break;
	         }
         }
    	return super.onTouchEvent(ev);
    }
}
