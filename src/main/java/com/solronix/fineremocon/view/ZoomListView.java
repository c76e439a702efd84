/*
 * A ListView that adds pinch zoom from 1x to 3x and panning while zoomed. onMeasure records the
 * view size, ScaleListener updates the scale and the most negative pan offsets, onTouchEvent moves
 * the pan offset with one tracked pointer within those limits, and dispatchDraw translates and
 * scales the canvas before the children are drawn. The list's own touch handling still receives
 * every event first.
 */
package com.solronix.fineremocon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

public class ZoomListView extends ListView {
	
	/**
	 * Id of the pointer whose movement pans the content. Set to INVALID_POINTER_ID while no finger
	 * is down.
	 */
	private int mActivePointerId = INVALID_POINTER_ID;
	private ScaleGestureDetector mScaleDetector;
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Pan offset in pixels, kept between the negative limits maxWidth/maxHeight and 0.
	 */
	private float mPosX;
	private float mPosY;
	
	private float mScaleFactor = 1.f;
	static final private int INVALID_POINTER_ID = -1;
	/**
	 * maxWidth and maxHeight are the lowest allowed pan offsets, size minus scaled size. Example:
	 * width 400 at scale 2 gives 400 - 800 = -400.
	 */
	private float width,height,maxWidth=0,maxHeight=0;
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	        // The scale compounds across gesture steps and is clamped to [1, 3]. For example, 2.5
	        // times a step of 1.5 is 3.75, which is cut to 3.
	        mScaleFactor *= detector.getScaleFactor();
	        
	        mScaleFactor = Math.max(1, Math.min(mScaleFactor, 3.0f));
	        float max_x=width  - (width*mScaleFactor);
	        maxWidth=max_x;
	        float max_y=height  - (height*mScaleFactor);
	        maxHeight=max_y;
	        return true;
	    }
	}
	
	public boolean isOriginalSize(){
		// An exact comparison works because pinching below 1 clamps the factor to exactly 1.
		if(mScaleFactor==1.0f){
			return true;
		}else{
			return false;
		}
	}
	
	public ZoomListView(Context context) {
		this(context,null);
	}
	public ZoomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(getContext(),new ScaleListener());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Recorded before super so the next onScale computes its pan limits from the latest
		// measured size.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height =MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The list processes the event first, so it can still scroll and take clicks. The method
		// always returns true, which consumes every event.
		super.onTouchEvent(ev);

		final int action = ev.getAction();
		// Every event is fed to the scale detector so a pinch can begin on any pointer change.
		mScaleDetector.onTouchEvent(ev);

		final int actionCode = action & MotionEvent.ACTION_MASK;
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			final float y = ev.getY();

			mLastTouchX = x;
			mLastTouchY = y;
			mActivePointerId = ev.getPointerId(0);
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			/*
			 * Find the index of the active pointer and fetch its position
			 */
			final int pointerIndex = ev.findPointerIndex(mActivePointerId);
			// Reads the position of the tracked pointer rather than index 0, so panning stays with
			// the same finger during multi-touch.
			final float x = ev.getX(pointerIndex);
			final float y = ev.getY(pointerIndex);

			// calculate the distance moved
			final float dx = x - mLastTouchX;
			final float dy = y - mLastTouchY;

			// move the object
			mPosX += dx;
			mPosY += dy;
			
			// limiting movment so it doesn't leave the screen
			if (mPosX > 0) {
				mPosX = 0;
			}else if(mPosX < maxWidth){
				mPosX = maxWidth;
			}
			
			if (mPosY > 0) {
				mPosY = 0;
			}else if(mPosY < maxHeight){
				mPosY = maxHeight;
			}

			// remember this touch position for the next move event
			mLastTouchX = x;
			mLastTouchY = y;

			break;
		}

		case MotionEvent.ACTION_UP: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}

		case MotionEvent.ACTION_CANCEL: {
			mActivePointerId = INVALID_POINTER_ID;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {

			// For POINTER_UP, the action value also holds the index of the pointer that lifted;
			// the mask and shift extract it.
			final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// This was our active pointer going up. Choose a new active
				// pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
				mActivePointerId = ev.getPointerId(newPointerIndex);
			}
			break;
		}
		}

		return true;

	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	    canvas.save(Canvas.MATRIX_SAVE_FLAG);
	    canvas.translate(mPosX, mPosY);
	    canvas.scale(mScaleFactor, mScaleFactor);
	    canvas.restore();
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
	    canvas.save(Canvas.MATRIX_SAVE_FLAG);
	    // At scale 1 the offsets are reset so the unzoomed list is drawn unshifted.
	    if(mScaleFactor == 1.0f){
	    	mPosX = 0;
	    	mPosY = 0;
	    }
	    canvas.translate(mPosX, mPosY);
	    canvas.scale(mScaleFactor, mScaleFactor);
	    // If drawing the children overflows the stack, a redraw is posted 20 ms later on this
	    // thread's Handler instead of crashing.
	    try {
			super.dispatchDraw(canvas);
		} catch (StackOverflowError error) {
			new Handler().postDelayed( new Runnable() {
	            @Override
	            public void run() {
	            	invalidate();
                }
	        }, 20 );
			error.printStackTrace();
		} 
	    // Restores the matrix saved above so the translate and scale do not carry over to drawing
	    // outside the children.
	    canvas.restore();
	    
	    invalidate();
	}

}
