/*
 * Abstract LinearLayout base for a pull-to-refresh view that wraps a T. It declares only the
 * refresh callback type and a Context constructor.
 */
package com.solronix.fineremocon.view.pulltorefresh;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 당겨서 새로고침하는 뷰. T 는 감싼 뷰의 종류.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public PullToRefreshBase(Context context) {
		super(context);
	}
}
