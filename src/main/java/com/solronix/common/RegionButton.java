/*
 * A Button that can vibrate on each press, using a pattern read from a comma-separated XML
 * attribute or set in code. Otherwise it draws and sizes itself as a plain Button.
 */
package com.solronix.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.solronix.finemileagelog.R;

public class RegionButton extends Button
{

	private Vibrator _vibrator;
	/**
	 * Values are in milliseconds. null means no vibration on touch.
	 */
	private long[] _vibrationPattern = null;

	public RegionButton(Context context)
	{
		super(context);
		initialize(context, null);
	}

	public RegionButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context, attrs);
	}

	public RegionButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	public void initialize(Context context, AttributeSet attrs)
	{
		try
		{
			_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

			if(attrs != null)
			{
				// Index 0 is the first attribute of the RegionButton styleable. Any exception
				// here, including a failed number parse, is swallowed, so construction still
				// completes.
				TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.RegionButton);
				String vibeStr = typedArray.getString(0);
				typedArray.recycle();
				setVibrationPattern(vibeStr);
			}
		}
		catch(Exception e){}
	}

	private void setVibrationPattern(String vibeStr)
	{
		// parse the vibration string into a long array
		if(vibeStr != null && vibeStr.length() > 0)
		{
			// "30,50,30" gives {30, 50, 30}. A non-numeric entry throws after the array is
			// assigned, which leaves the later entries at 0.
			String[] split = vibeStr.split(",");
			_vibrationPattern = new long[split.length];
			for(int i = 0; i < _vibrationPattern.length; ++i)
			{
				_vibrationPattern[i] = Long.parseLong(split[i]);
			}
		}
	}

	public void setVibrationPattern(long[] newPattern)
	{
		// Passing null turns vibration off.
		_vibrationPattern = newPattern;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// super still runs so that normal press and click handling happen. Vibration fires only on
		// ACTION_DOWN.
		super.onTouchEvent(e);
		if(e.getAction() == MotionEvent.ACTION_DOWN && _vibrationPattern != null)
		{
			// One value vibrates once for that many milliseconds. More values play once as a pattern.
			if(_vibrationPattern.length == 1)
				_vibrator.vibrate(_vibrationPattern[0]);
			else if(_vibrationPattern.length > 1)
				_vibrator.vibrate(_vibrationPattern, -1);
		}
		// Returning true consumes every touch event, so no parent view's onTouchEvent receives it.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

}
