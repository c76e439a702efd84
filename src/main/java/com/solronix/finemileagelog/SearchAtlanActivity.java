/*
 * Lets the user enter a destination keyword by typing, by picking a saved history entry, or by
 * speech recognition. The keyword is then saved in the search history and handed to MainActivity
 * before the screen closes. onCreate reads any keyword passed in the launching intent and calls
 * init, which wires every view listener, fills the history list and searches at once when a
 * keyword was passed. All entry points converge on performSearchForName, which reads the text
 * field rather than taking an argument, so each caller first writes the keyword into mEditText. A
 * delete mode, switched by the delete, cancel and OK buttons and by back, swaps the input row for
 * selection controls over the same history list.
 */
package com.solronix.finemileagelog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solronix.common.NetworkClientSrv;
import com.solronix.finemileagelog.database.HistoryProvider;
import com.solronix.finemileagelog.model.atlan.SearchPlace;
import com.solronix.finemileagelog.model.atlan.SearchPlaceDataFacade;
import com.solronix.fineremocon.view.EditTextEx;
import com.solronix.fineremocon.view.HistoryListView;
import com.solronix.network.API;
import com.solronix.network.Command;
import com.solronix.utils.STTUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;

public class SearchAtlanActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra carrying a spoken keyword; onCreate reads it, and Intent.EXTRA_TEXT overrides
	 * it when present.
	 */
	public final static String EXTRA_VOICE_RET = "EXTRA_VOICE_RET";
	public final static String EXTRA_SEARCH_NOW = "EXTRA_SEARCH_NOW";

	private final static String TAG = SearchAtlanActivity.class.getSimpleName();

	private final static int VOICE_REQUEST_CODE = 1000;
	private final static int RETRY_MAX = 5;

	/**
	 * Set in onCreate and returned by getInstance; performSearchForName also uses it as the Toast
	 * context.
	 */
	private static SearchAtlanActivity mInstance = null;
	private EditTextEx mEditText = null;
	private SearchPlaceDataFacade.Parameter mParameterSearch = new SearchPlaceDataFacade.Parameter();
	private SearchPlace mSearchPlaceData = null;

	private Button mbtnSearch;
	private STTUtil mSttUtil;

	/**
	 * Keyword handed in by the launching intent or by a recognizer result; init searches with it
	 * when it is non-empty after removing spaces.
	 */
	private String mstrVoiceResult;

	/**
	 * Reset to zero before each call to performSearchForName.
	 */
	private int mnRetryCnt = 0;

	private HistoryProvider mHistoryDBProvider;
	private HistoryListView mHistoryListView;

	private Button mbtnDel;
	private LinearLayout mInputLayout;
	private LinearLayout mSelectLayout;
	private LinearLayout mButtonLayout;
	private Button mbtnCancel;
	private Button mbtnOk;
	private CheckBox mcbSelAll;
	public TextView mtvSelected;

	private Command commandSearchPlaceData;
	private String reqMessge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;

		Intent intent = getIntent();
		mstrVoiceResult = intent.getStringExtra(EXTRA_VOICE_RET);

		Bundle extras = intent.getExtras();
		// Intent.EXTRA_TEXT wins over EXTRA_VOICE_RET because it is read second.
		if (extras != null) {
			String strResult = extras.getString(Intent.EXTRA_TEXT);
			if (strResult != null)
				mstrVoiceResult = strResult;
		}

		API.getFucKey(this);
		// Must run after the keyword is read, since init searches immediately when one was passed.
		init();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Voice recognizer result
		if (requestCode == 2000) {
			try {
				// Request code 2000 is the one startDaumRecognizerActivity uses.
				if (resultCode == RESULT_OK) {

					ArrayList<String> list = data.getStringArrayListExtra(VoiceRecoActivity.EXTRA_KEY_RESULT_ARRAY);
					if (list.size() > 0) {
						// Only the first candidate is used, with all spaces removed; for example
						// "city hall" becomes "cityhall".
						mstrVoiceResult = list.get(0).replaceAll(" ", "");
						if (mstrVoiceResult != null && mstrVoiceResult.length() > 0){
							Log.v(TAG, "Daum Voice Result: " + mstrVoiceResult);
							mEditText.setText(mstrVoiceResult);

							mnRetryCnt = 0;
							performSearchForName();
						} else
							mEditText.setText("");
					}

				} else if (resultCode == RESULT_CANCELED) {
					// On cancel the recognizer's error code (-1 when absent) and message are only
					// logged, and the field is cleared.
					int errorCode = data.getIntExtra(VoiceRecoActivity.EXTRA_KEY_ERROR_CODE, -1);
					String errorMsg = data.getStringExtra(VoiceRecoActivity.EXTRA_KEY_ERROR_MESSAGE);

					Log.e(TAG, "Daum Voice Error : " + errorCode + errorMsg);

					mEditText.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Results from startVoiceRecognitionActivity, which asks for at most five candidates; data
		// is null-checked here, unlike the branch above.
		if (requestCode == VOICE_REQUEST_CODE && data != null) {
			try {
				ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches.size() > 0) {
					mstrVoiceResult = matches.get(0);
					mstrVoiceResult = mstrVoiceResult.replaceAll(" ", "");

					// The literal text "null" is treated as no result.
					if (!mstrVoiceResult.equals("null")) {
						mEditText.setText(mstrVoiceResult);

						mnRetryCnt = 0;
						performSearchForName();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// For any request code, a result code of 1 is passed on to this activity's caller and the
		// screen is left through onBackPressed; in delete mode that call only leaves delete mode.
		if (resultCode == 1) {
			setResult(resultCode);
			onBackPressed();
		}

	}

	/**
	 * Listeners set here refer to views found later in this method, which works because they only
	 * fire after init returns. The end of the method has a fixed order: the history list must be
	 * bound before changeKeywordList("") runs, and the automatic search comes last so all views
	 * exist.
	 */
	private void init() {

		setContentView(R.layout.activity_search_atlan);

		mHistoryDBProvider = HistoryProvider.getInstance(getApplicationContext());

		findViewById(R.id.btn_back).setOnClickListener(this);

		mEditText = (EditTextEx) findViewById(R.id.edit_destination_input);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Always returns false, so the editor's default handling of the action still runs
				// after the search.
				boolean bRet = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					API.sendScreenIndex("00010200");

					mnRetryCnt = 0;
					performSearchForName();
				}
				return bRet;
			}
		});

		mEditText.setOnKeyPreImeListener(new EditTextEx.OnKeyPreImeListener() {

			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				boolean bConsumed = false;
				
				// Releasing back while the keyboard is up clears the field; returning false lets
				// the key still reach the keyboard and the activity.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_UP) {
					mEditText.setText("");
				}

				return bConsumed;
			}

		});

		mEditText.setOnTextChangeListener(new EditTextEx.OnTextChangeListener() {

			@Override
			public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
				String strInput = text.toString();

				// - 입력된 글자로 목록 만들기
				changeKeywordList(strInput);
			}
		});

		mEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the field refreshes the suggestions for its current text and asks for
				// the soft keyboard; returning false keeps normal focus and cursor handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					String strInput = mEditText.getText().toString();

					changeKeywordList(strInput);

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
				}

				return false;
			}
		});

		mbtnDel = (Button)findViewById(R.id.btn_del);
		mbtnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Enters delete mode: hides the input row and delete button, binds the history
				// list in delete mode to the empty-filter cursor, and shows the select-all row and
				// the cancel/OK buttons.
				try {
					mInputLayout.setVisibility(View.GONE);
					mbtnDel.setVisibility(View.GONE);
					hideSoftKeyboard();
					Cursor cursor = mHistoryDBProvider.querySearchKeywordLike("");
					mHistoryListView.setDeleteMode(true, cursor);

					mInputLayout.setVisibility(View.GONE);
					mButtonLayout.setVisibility(View.VISIBLE);
					mSelectLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e("TAG", "", e);
				}
			}
		});

		mInputLayout = (LinearLayout)findViewById(R.id.layout_input);
		mSelectLayout = (LinearLayout)findViewById(R.id.layout_select);
		mButtonLayout = (LinearLayout)findViewById(R.id.layout_button);

		mbtnCancel = (Button)findViewById(R.id.btn_cancle);
		mbtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves delete mode without deleting, restoring the input row and resetting the
				// select-all box and the selected-count label.
				mInputLayout.setVisibility(View.VISIBLE);
				mbtnDel.setVisibility(View.VISIBLE);
				mButtonLayout.setVisibility(View.GONE);
				mSelectLayout.setVisibility(View.GONE);
				Cursor cursor = mHistoryDBProvider.querySearchKeywordLike("");
				mHistoryListView.setDeleteMode(false, cursor);
				mcbSelAll.setChecked(false);
				mtvSelected.setText("선택 0");		
			}
		});
		mbtnOk = (Button)findViewById(R.id.btn_ok);
		mbtnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mInputLayout.setVisibility(View.VISIBLE);
				mbtnDel.setVisibility(View.VISIBLE);
				mButtonLayout.setVisibility(View.GONE);
				mSelectLayout.setVisibility(View.GONE);

				// With select-all on, every history row is deleted and the list is rebuilt.
				// Otherwise the list deletes its checked rows against one cursor and is then
				// re-bound to a cursor queried after the deletion.
				if (mHistoryListView.mbSelectAll) {
					HistoryProvider historyProvider = HistoryProvider.getInstance(getApplicationContext());
					historyProvider.deleteSearchHistoryAll();

					changeKeywordList("");
				} else {
					Cursor cursor = mHistoryDBProvider.querySearchKeywordLike("");
					mHistoryListView.deleteItems(cursor);
					cursor = mHistoryDBProvider.querySearchKeywordLike("");
					mHistoryListView.setDeleteMode(false, cursor);
				}
				mcbSelAll.setChecked(false);
				mtvSelected.setText("선택 0");		
			}
		});
		mcbSelAll = (CheckBox)findViewById(R.id.check_delAll);
		mcbSelAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box's checked state, read after the click, is pushed to the list together
				// with a fresh cursor.
				if (((CheckBox)v).isChecked()) {
					mHistoryListView.setCheckAll(true, mHistoryDBProvider.querySearchKeywordLike(""));
				} else {
					mHistoryListView.setCheckAll(false, mHistoryDBProvider.querySearchKeywordLike(""));
				}
			}
		});
		mtvSelected = (TextView)findViewById(R.id.tv_selected);


		mbtnSearch = (Button)findViewById(R.id.btn_voice_input);
		mbtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				API.sendScreenIndex("00010300");

				startDaumRecognizerActivity();
			}
		});

		mHistoryListView = (HistoryListView)findViewById(R.id.lv_input_history_view);
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is a Cursor positioned on the clicked row; its KEYWORD column
				// is copied into the field and then searched.
				Cursor cursor = (Cursor)parent.getAdapter().getItem(position);
				String strKeyword = cursor.getString(cursor.getColumnIndex("KEYWORD"));
				mEditText.setText(strKeyword);

				mnRetryCnt = 0;
				performSearchForName();			
			}
		});

		// Shows the history with an empty filter before any typing.
		changeKeywordList("");

		// A missing keyword becomes an empty string so the length check below can't throw.
		mstrVoiceResult = mstrVoiceResult == null ? "" : mstrVoiceResult.replaceAll(" ", "");

		// 음성으로 넘기면 이글을 적용
		if (mstrVoiceResult.length() > 0) {
			mEditText.setText(mstrVoiceResult);

			mnRetryCnt = 0;
			performSearchForName();
		}	
	}

	/**
	 * Reads the field, strips all spaces and does nothing when the result is empty. One reserved
	 * keyword, compared ignoring case, flips FineRemoconApp.BUILD_USE_TEST_SERVER, stores the
	 * choice as "real" or "test" and closes without saving history. Any other keyword is saved and
	 * sent only when MainActivity has an instance; otherwise nothing happens and the screen stays
	 * open.
	 */
	private void performSearchForName() {
		hideSoftKeyboard();

		if (mEditText != null) {
			String strName = mEditText.getText().toString().replaceAll(" ", "");

			if (strName.length() > 0) {
				if (strName.equalsIgnoreCase("finetest")) {
					if (FineRemoconApp.BUILD_USE_TEST_SERVER) {
						FineRemoconApp.BUILD_USE_TEST_SERVER = false;
						DataInstance.createInstance(getApplicationContext()).putUseTestServer("real");
						Toast.makeText(mInstance, "실서버로 전환합니다.", Toast.LENGTH_SHORT).show();
					} else {
						FineRemoconApp.BUILD_USE_TEST_SERVER = true;
						DataInstance.createInstance(getApplicationContext()).putUseTestServer("test");
						Toast.makeText(mInstance, "테스트 서버로 전환합니다.", Toast.LENGTH_SHORT).show();
					}

					finish();
					return;
				}

				if (MainActivity.getInstance() != null) {

					// 내비게이션과 연결되지 않을때
					if (NetworkClientSrv.PING_STATE != 3) { 
						Toast.makeText(mInstance,"내비게이션과 휴대폰을 연결하신 후 사용하시기 바랍니다.", Toast.LENGTH_SHORT).show();

					} 

					// 키워드 저장
					mHistoryDBProvider.insertSearchKeyword(strName);

					MainActivity.getInstance().sendRemoconDest(strName);
					finish();
				}	
			}
		}
	}


	/**
	 * Returns the name of the first device account that matches Android's email address pattern,
	 * or null when none does.
	 */
	protected String getGoogleAccount() {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		AccountManager manager = AccountManager.get(getApplicationContext());
		Account[] accounts = manager.getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				String possibleEmail = account.name;
				return possibleEmail;
			}
		}
		return null;
	}

	/**
	 * Re-queries the history rows matching the input and swaps that cursor into the list; any
	 * failure is only logged.
	 */
	private void changeKeywordList(String strInput) {
		try {
			Cursor cursor = mHistoryDBProvider.querySearchKeywordLike(strInput);
			mHistoryListView.changeCursor(strInput, cursor);
		} catch (Exception e) {
			Log.e("TAG", "", e);
		}
	}

	/**
	 * Uses the text field's window token, so it must run after init has found mEditText.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.btn_back: {
			onBackPressed();
		}

		default:
			break;
		}	
	}

	/**
	 * Returns the most recently created instance, or null before any onCreate.
	 */
	public static SearchAtlanActivity getInstance() {
		return mInstance;
	}

	/**
	 * Reports a screen index on every back press. In delete mode, back only leaves delete mode,
	 * restoring the same views as the cancel button; otherwise the screen closes normally.
	 */
	@Override
	public void onBackPressed() {
		API.sendScreenIndex("00010100");

		if (mHistoryListView.mbDeleteMode) {
			mInputLayout.setVisibility(View.VISIBLE);
			mbtnDel.setVisibility(View.VISIBLE);
			mButtonLayout.setVisibility(View.GONE);
			mSelectLayout.setVisibility(View.GONE);
			mcbSelAll.setChecked(false);
			mtvSelected.setText("선택 0");		
			Cursor cursor = mHistoryDBProvider.querySearchKeywordLike("");
			mHistoryListView.setDeleteMode(false, cursor);
		} else
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mSttUtil is released only when it was set.
		if (mSttUtil != null) {
			mSttUtil.destroy();
		}
	}

	// Fire an intent to start the voice recognition activity.
	private void startVoiceRecognitionActivity() {
		// Asks the platform recognizer for up to five Korean free-form candidates, ending after
		// one second of silence; results return under VOICE_REQUEST_CODE.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "목적지를 말씀하세요...");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREAN);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,5);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(1000));
		intent.putExtra("android.speech.extra.GET_AUDIO_FORMAT", "audio/AMR");
		intent.putExtra("android.speech.extra.GET_AUDIO", true);

		// Fire an intent to start the voice recognition activity.
		startActivityForResult(intent, VOICE_REQUEST_CODE);
	}


	private void startDaumRecognizerActivity(){
		// Opens VoiceRecoActivity; its result comes back under request code 2000 and is handled by
		// the first branch of onActivityResult.
		Intent i = new Intent(getApplicationContext(), VoiceRecoActivity.class);
		i.putExtra("api_key", "YOUR_DAUM_API_KEY");
		i.putExtra("service_type", "LOCAL");
		startActivityForResult(i, 2000);
	}

}
