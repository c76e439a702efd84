/*
 * Delivers NetworkClientSrv's posted events to the observer on this handler's thread.
 * Socket-connected passes the InetAddress from obj, and state-change and error pass their code
 * from arg1. With a null observer, every message is dropped.
 */
package com.solronix.common;

import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;

public class NetworkStateHandler extends Handler
{
	private static final String TAG = "NetworkClientSrv";

	private NetworkStateObserver _observer = null;
	
	public NetworkStateHandler( NetworkStateObserver observer ) 
	{
		_observer = observer;
	}
	
	@Override
	public void handleMessage( Message msg )
	{
		if( _observer == null )
			return;
		
		switch( msg.what )
		{
		case NetworkClientSrv.MESSAGE_SOCKET_CONNECTED:
		{
			_observer.onConnected( (InetAddress)msg.obj );
			break;
		}
		case NetworkClientSrv.MESSAGE_STATE_CHANGE:
		{
			_observer.onStateChanged( msg.arg1 );
			break;
		}
		case NetworkClientSrv.MESSAGE_ERROR:
		{
			_observer.onError( msg.arg1 );
			break;
		}
		}
	}
}
