/*
 * Shows a notice page from the EXTRA_LINK intent extra in a JavaScript-enabled WebView, with only
 * an OK button. OK exits the app through MainActivity, or just closes this screen when no
 * MainActivity instance exists, and back does nothing.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ServerStopActivity extends Activity {
	
	public static final String EXTRA_KEY = "EXTRA_KEY";
	public static final String EXTRA_LINK = "EXTRA_LINK";
	
	private Button mbtnOk;
	private String link;
	private WebView mWebView;
	
	/**
	 * Counts reloads made after load errors.
	 */
	protected int webViewLoadCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_server_stop);
		
		Intent i = getIntent();
		link = i.getStringExtra(EXTRA_LINK);
			
		mWebView = (WebView) findViewById(R.id.webview_notice);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebViewClient(
				new WebViewClient(){
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						
						// Reloads while the count is 0 through 3, so at most four retries follow
						// the first load; after that, errors are ignored.
						if(webViewLoadCount <= 3){
							webViewLoadCount++;
							mWebView.loadUrl(link);
						}
					}
				}
				);
		mWebView.loadUrl(link);
		
		mbtnOk = (Button)findViewById(R.id.btnOk);
		mbtnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (MainActivity.getInstance() != null) {
					MainActivity.getInstance().exitApp();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The empty body leaves the OK button as the only way out.
	 */
	@Override
	public void onBackPressed() {
	}
}
