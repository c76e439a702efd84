/*
 * Inflates the remote-control layout into this LinearLayout, binds its buttons and turns taps and
 * long presses into callbacks. A tap on a known button picks a RemoteAction, reports a screen
 * index string through API.sendScreenIndex and then passes the action to the
 * RemoteAction.ActionListener, if one is set. A long press on the navi, DMB or music button
 * vibrates briefly and hands one of the REMOCON_ codes to the OnViewActionClickListener. Both
 * constructors create DimensionUtils before initView, which reads it to size the buttons.
 * Listeners are attached afterwards through the two setters.
 */
package com.solronix.fineremocon.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solronix.common.DimensionUtils;
import com.solronix.finemileagelog.R;
import com.solronix.network.API;

public class RemoconView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener{

	/**
	 * Codes passed as the requested value to OnViewActionClickListener.onLongClick, telling the
	 * host which mode button was long-pressed.
	 */
	public static final int REMOCON_NAVI 	= 0;
	public static final int REMOCON_DMB 	= 1;
	public static final int REMOCON_MUSIC	= 2;
	public static final int REMOCON_VIDEO	= 3;
	
	/**
	 * Bound in initView from the inflated layout. Only navi, DMB and music also get a long-click
	 * listener and the computed width.
	 */
	protected Button 
		mbtnNavi, 
		mbtnDMB, 
		mbtnMusic, 
		
		mbtnRecent, 
		mbtnHome, 
		mbtnMute, 
		
		mbtnCancel, 
		mbtnDone, 
		mbtnUp, 
		
		mbtnVolDown, 
		mbtnDown, 
		mbtnVolUp;
	private Button mbtnMute2, mbtnMute3;
	private Button mbtnHome2, mbtnHome3;
	private Button mbtnRecent2, mbtnRecent3;
	private Button mbtnCancel2, mbtnCancel3;

	private Drawable			_background = null;

	/**
	 * Both listeners stay null until their setters are called. onClick skips the action callback
	 * while its listener is null.
	 */
	private RemoteAction.ActionListener _remoteActionListener = null;
	private OnViewActionClickListener 	_clickListener = null;
	
	private Context	mContext;
	private View	cellRemocon;
	
	private boolean	isBtnPause = false;
	private Vibrator mVibrator;

	private DimensionUtils	mDimensionUtils;
	
	public RemoconView(Context context) {
		super(context);
		mContext = context;
		mDimensionUtils = new DimensionUtils(context);
		// Runs after mDimensionUtils is set, because initView reads the screen size from it.
		initView(context, null);
		
		mVibrator = (Vibrator)mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	public RemoconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mDimensionUtils = new DimensionUtils(context);
		initView(context, attrs);
		mVibrator = (Vibrator)mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	}

	private void initView( Context context, AttributeSet attrs ) {
		// Any exception while inflating or looking up buttons is only logged. Buttons after the
		// failing step then stay null.
		try {
	        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is true, so the layout's children become children of this view and the
            // findViewById calls below can find them.
            li.inflate(R.layout.remocon_view, this, true);
            

            
            int px_x =  0;
            // Set to true only when both screen sizes are positive; only then are the three mode
            // buttons resized.
            Boolean isXcell = false;
            // Button width: a third of the shorter screen side, 160 if the screen size is unknown.
    		int width = 160;
            px_x =  mDimensionUtils.mPixel_x;
            int px_y =  mDimensionUtils.mPixel_y;

            // Example: 720 by 1280 gives 720 / 3 = 240; a 1280 by 720 landscape screen gives the
            // same 240.
            if( px_x > 0 && px_y > 0) {
            	isXcell = true;
            	if (px_x < px_y) {
            		width = mDimensionUtils.mPixel_x / 3;
            	} else {
            		width = mDimensionUtils.mPixel_y / 3;
            	}
            }
            
            Log.e("RemoconView", "Screen size : " + mDimensionUtils.mPixel_x);
        	Log.e("RemoconView", "px_x size : " + width);
            

            // The three mode buttons listen for long clicks as well as clicks. The other buttons
            // handle only clicks.
            mbtnNavi 	= (Button)this.findViewById(R.id.remote_navi);
    		mbtnNavi.setOnClickListener(this);
    		mbtnNavi.setOnLongClickListener( this );
    		if( isXcell ) 
    		mbtnNavi.setWidth(width);
    		mbtnDMB 	= (Button)this.findViewById(R.id.remote_dmb);
    		mbtnDMB.setOnClickListener(this);
    		mbtnDMB.setOnLongClickListener(this);
    		if( isXcell ) 
    		mbtnDMB.setWidth(width);
            
    		mbtnMusic 	= (Button)this.findViewById(R.id.remote_music);
    		mbtnMusic.setOnClickListener(this);
    		mbtnMusic.setOnLongClickListener(this);
    		if( isXcell ) 
    		mbtnMusic.setWidth(width);
    		
    		mbtnRecent 	= (Button)this.findViewById(R.id.remote_recent);
    		mbtnRecent.setOnClickListener(this);
    		mbtnHome 	= (Button)this.findViewById(R.id.remote_home);
    		mbtnHome.setOnClickListener(this);
            
    		mbtnMute 	= (Button)this.findViewById(R.id.remote_mute);
    		mbtnMute.setOnClickListener(this);
    		mbtnDone 	= (Button)this.findViewById(R.id.remote_done);
    		mbtnDone.setOnClickListener(this);
    		mbtnUp 		= (Button)this.findViewById(R.id.remote_up);
    		mbtnUp.setOnClickListener(this);
            
    		mbtnCancel 	= (Button)this.findViewById(R.id.remote_cancel);
    		mbtnCancel.setOnClickListener(this);
    		mbtnVolDown 	= (Button)this.findViewById(R.id.remote_volume_down);
    		mbtnVolDown.setOnClickListener(this);
    		mbtnDown 	= (Button)this.findViewById(R.id.remote_down);
    		mbtnDown.setOnClickListener(this);
    		mbtnVolUp 	= (Button)this.findViewById(R.id.remote_volume_up);
    		mbtnVolUp.setOnClickListener(this);
		} catch( Exception e ) {
			Log.e( "FINEDRIVE_REMOCON", "", e );
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Redraws the remote once the window gets focus back.
		if( hasWindowFocus ) {
            invalidate();
            
		}

	}
	

	
	/**
	 * Replaces any earlier listener. Passing null stops actions from being forwarded.
	 */
	public void setOnActionListener( RemoteAction.ActionListener listener ) {
		_remoteActionListener = listener;
	}
	
	public void setOnViewActionClickListener( OnViewActionClickListener listener ) {
		_clickListener = listener;
	}
		
	/**
	 * Maps the tapped button's id to one action and one screen index string. For example,
	 * remote_up gives ACT_LISTUP and sends "01110000". The index is sent even when no action
	 * listener is set.
	 */
	@Override
	public void onClick(View v) {
		Log.i("FINEDRIVE_REMOCON", "onClick");
		
		RemoteAction action = null;
		switch( v.getId() ) {
			case R.id.remote_cancel:
				action = RemoteAction.ACT_CANCEL_ROUTE;
				API.sendScreenIndex("01130000");
				break;
			case R.id.remote_done:
				action = RemoteAction.ACT_SELECT;
				API.sendScreenIndex("01140000");
				break;
			case R.id.remote_up:
				action = RemoteAction.ACT_LISTUP;
				API.sendScreenIndex("01110000");
				break;
			case R.id.remote_down:
				action = RemoteAction.ACT_LIST_DOWN;
				API.sendScreenIndex("01120000");
				break;
			case R.id.remote_mute:
				action = RemoteAction.ACT_MUTE;
				API.sendScreenIndex("01080000");
				break;
			case R.id.remote_volume_down:
				action = RemoteAction.ACT_VOLUME_DOWN;
				API.sendScreenIndex("01100000");
				break;
			case R.id.remote_volume_up:
				action = RemoteAction.ACT_VOLUME_UP;
				API.sendScreenIndex("01090000");
				break;
			case R.id.remote_home:
				action = RemoteAction.ACT_MYHOME;
				API.sendScreenIndex("01070000");
				break;
			case R.id.remote_navi:
				action = RemoteAction.ACT_CURRENT_POSISION;
				API.sendScreenIndex("01030000");
				break;
			case R.id.remote_dmb:
				action = RemoteAction.ACT_DMB_ON;
				API.sendScreenIndex("01040000");
				break;
			case R.id.remote_music:
				action = RemoteAction.ACT_MUSIC_ON;
				API.sendScreenIndex("01050000");
				break;
			case R.id.remote_recent:
				action = RemoteAction.ACT_RECENT;
				API.sendScreenIndex("01060000");
				break;
			// Ids that are not remote buttons send nothing and call no listener.
			default:
				return;
		}
		
		if( _remoteActionListener != null ) {
			_remoteActionListener.onActionCommand(this, action);
		}
	}

	/**
	 * Each of the three mode buttons vibrates for 50 ms and then reports its REMOCON_ code. Any
	 * other id returns false, which leaves the press unhandled so normal click handling can go on.
	 */
	@Override
	public boolean onLongClick(View v) {
		Log.i("FINEDRIVE_REMOCON", "onLongClick");
		
		switch (v.getId()) {
			case R.id.remote_navi: 
				mVibrator.vibrate(50);
				_clickListener.onLongClick(this, REMOCON_NAVI);
				break;
			case R.id.remote_dmb: 
				mVibrator.vibrate(50);
				_clickListener.onLongClick(this, REMOCON_DMB);
				break;
			case R.id.remote_music: 
				mVibrator.vibrate(50);
				_clickListener.onLongClick(this, REMOCON_MUSIC);
				break;
			default:
				return false;
		}

		// The long press is consumed, so releasing the finger does not also run onClick.
		return true;
	}

	/**
	 * Callbacks the host implements. This view calls onLongClick with this view and one of the
	 * REMOCON_ codes.
	 */
	public interface OnViewActionClickListener{
		public void onLongClick(View v, int requested);
		public void onExtraMenuClick(View v);
		public void onSpeechRecognitionClick(View v);
	}
	
}
