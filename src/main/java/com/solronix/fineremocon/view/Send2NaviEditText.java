/*
 * An EditText that tells a registered listener about the back key before the input method handles
 * it, so the host hears back even while the soft keyboard is open.
 */
package com.solronix.fineremocon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class Send2NaviEditText extends EditText{

	private BackPressedListener _listener;
	
	public Send2NaviEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Send2NaviEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Send2NaviEditText(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The event action is not checked, so the down and the up of one back press each call the
		// listener. The key is not consumed.
		if( _listener != null && keyCode == KeyEvent.KEYCODE_BACK ) {
			_listener.onBackPressed();
		}
		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setOnBackPressedListener( BackPressedListener listener ) {
		_listener = listener;
	}
	
	public interface BackPressedListener {
		public void onBackPressed();
	}
	
}
