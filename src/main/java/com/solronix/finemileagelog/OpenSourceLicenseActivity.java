/*
 * Shows the license text from a string resource in the license layout's text view. It does nothing
 * else.
 */
package com.solronix.finemileagelog;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 앱에 들어 있는 오픈 소스 라이브러리와 그 라이선스.
 */
public class OpenSourceLicenseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.open_source_license);
		((TextView) findViewById(R.id.textLicense)).setText(R.string.open_source_license);
	}
}
