package com.solronix.fineremocon.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * 레이아웃 하나를 내용으로 보여 주는 팝업.
 */
public class CustomPopup extends Dialog {

	private View mDialogView;

	public CustomPopup(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** 레이아웃을 내용으로 정하고, 보일 때와 취소될 때의 리스너를 둔다 (null 이면 없음). */
	public CustomPopup build(int layoutResId, DialogInterface.OnShowListener showListener,
			DialogInterface.OnCancelListener cancelListener) {
		mDialogView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
		setContentView(mDialogView);
		setOnShowListener(showListener);
		setOnCancelListener(cancelListener);
		return this;
	}

	public View getDialogView() {
		return mDialogView;
	}

	public void hideDialog() {
		dismiss();
	}
}
