/*
 * Extends EditText so that one optional listener can take over key events before the input method
 * sees them, and another can watch text edits. A set pre-IME listener replaces the default
 * handling, and its return value is passed back as-is. The text-change listener is told of each
 * edit just before the superclass handles it.
 */
package com.solronix.fineremocon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextEx extends EditText {
	public EditTextEx(Context context) {
		super(context);
	}

	public EditTextEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private OnKeyPreImeListener _keyPreImeListener = null;

	public interface OnKeyPreImeListener {
		public boolean onKeyPreIme(int keyCode, KeyEvent event);
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
		_keyPreImeListener = listener;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		if (_keyPreImeListener != null) {
			// The superclass is not called on this path, so any default pre-IME handling is
			// skipped and only the listener's result decides whether the event is consumed.
			return _keyPreImeListener.onKeyPreIme(keyCode, event);
		} else {
			return super.onKeyPreIme(keyCode, event);
		}
	}
	
	
	private OnTextChangeListener _textChangeListener = null;
	public interface OnTextChangeListener {
		void onTextChanged(CharSequence text, int start, int before, int count);
	}
	public void setOnTextChangeListener(OnTextChangeListener listener) {
		_textChangeListener = listener;
	}
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int count) {
		if (_textChangeListener != null) {
			// Runs before super, so the listener sees the change first; a null listener just falls
			// through to the default.
			_textChangeListener.onTextChanged(text, start, before, count);
		}
		super.onTextChanged(text, start, before, count);
	}
}
