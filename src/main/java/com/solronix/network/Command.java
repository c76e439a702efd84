/*
 * Base class for a unit of work that runs doAction on a new thread and reports the outcome through
 * a CommandListener. Callers chain setData, setOnCommandListener and showWaitDialog, then call
 * start. start may show a ProgressDialog, runs doAction(data) on a worker thread and posts the
 * result to handler. handler is built with the no-argument constructor, so it belongs to the
 * Looper of the thread that created the Command, and listener callbacks run there rather than on
 * the worker. The same Bundle goes to doAction and to onSuccess, so changes doAction makes to it
 * reach the listener.
 */
package com.solronix.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONException;

public abstract class Command {

	private String TAG = getClass().getSimpleName();

	
	
	private Context context;
	private ProgressDialog dlg;
	
	private CommandListener listener;
	private Bundle data;
	
	private Command instance = this;

	private boolean show;
	private String message;
	
	private boolean bUseCustomToastMsg	= false;
	
	
	
	public interface CommandListener {
        void onSuccess(Command action, Bundle clientData);
        
        void onFail(Command action, int errorCode, String msg);
		
	}
	
	public Command(Context context) {
		super();
		this.context = context;
	}
	
	
	
	
	
	public abstract void doAction( Bundle data ) throws NetworkException, JSONException;
	

	
	public Command setOnCommandListener( CommandListener l ){
		this.listener 	= l;
		return this;
	}
	
	public Command setData( Bundle bundle ){
		this.data	= bundle;
		return this;
	}
	
	
	public Bundle getData() {
		return data;
	}

	
	public Command showWaitDialog( boolean isShow, String msg ){
		show		= isShow;
		message 	= msg;
		return this;
	}
	
	

    private final int WHAT_SUCCESS       = 1;
    private final int WHAT_FAIL          = 2;
    private final int WHAT_FINE_ERROR    = 3;
    
    
    /**
     * Turns worker messages into listener calls. Exceptions thrown by a listener are caught and
     * printed, so they never propagate into the Looper.
     */
    private Handler handler = new Handler() {
    	
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case WHAT_SUCCESS : {
					try {
						if (listener != null) {
							listener.onSuccess( instance, data);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case WHAT_FAIL : {
					try {
						if (listener != null) {
							listener.onFail( instance, msg.arg1, (String) msg.obj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case WHAT_FINE_ERROR : {
					try {
						NetworkException.FineError error = (NetworkException.FineError) msg.obj;
						String toastMsg = msg.getData().getString("message");

						// Example: a FineError with code 200 whose exception message is "x" gives
						// onFail(this, 200, "x"). A null FineError would give code 0. Any other
						// code passes the FineError's own message instead.
						if (error != null && error.code != 200) {
							int code = error.code;

							if (listener != null) {
								listener.onFail(instance, code, error.message);
							}
							
						} else {
							if(listener != null ){
								listener.onFail(instance, (error != null ? error.code : 0), toastMsg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	};
	
	
	public void setUseCustomToastMsg( boolean bUse ){
		bUseCustomToastMsg	= bUse;
	}
	
	
	
	/**
	 * 호출하면 쓰레스에서 일을 한다.
	 * @return
	 */
	public Command start(){	
		// The dialog appears only when showWaitDialog(true, ...) was called and a context exists.
		// An empty message is replaced with the default text. Errors while creating the dialog are
		// swallowed so the work still starts.
		if(show){
			try{
				if( context != null ){
					dlg = new ProgressDialog( context );
					dlg.setCancelable( true );
					
					if( TextUtils.isEmpty( message ) ){
						message = "잠시만 기다려 주십시오.";	
					}
					
					dlg.setMessage( message );	
					dlg.show();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					doAction( data );	
					// Success is posted only when doAction returns normally.
					handler.sendEmptyMessage(WHAT_SUCCESS);
				} catch (NetworkException e) {	// 네트워크 예러 유형을 던진다.
					// A NetworkException carrying a FineError goes through WHAT_FINE_ERROR. The
					// exception's message travels in the Bundle, because msg.obj already holds the
					// FineError.
					if( e.getFineError() != null ){
						android.os.Message msg = handler.obtainMessage( WHAT_FINE_ERROR, e.getFineError() );
						
						Bundle b = new Bundle();
						b.putString( "message", e.message );
						msg.setData(b);
						
						handler.sendMessage(msg);							
					}
					else {
						// getCode() goes in arg1. An empty localized message becomes "unknown
						// exception".
						android.os.Message msg = handler.obtainMessage( WHAT_FAIL, e.getCode(), 0, TextUtils.isEmpty( e.getLocalizedMessage() ) ? "unknown exception" : e.getLocalizedMessage());
						handler.sendMessage(msg );
					}
				} catch (JSONException e) {		// json parsing 예러일 경우
					// Any JSON parse failure inside doAction reaches the listener as code 10006.
					android.os.Message msg = handler.obtainMessage( WHAT_FAIL, 10006, 0, "invalid response" );
					handler.sendMessage(msg);
				} finally {
					// Runs for every outcome, including exceptions other than the two caught ones,
					// which send no message at all. The dialog is closed after the result message
					// has been queued.
					if( dlg != null ){
						dlg.dismiss();
						dlg = null;
					}
				}
			}
		});
		t.start();

		return this;
	}
    
}
