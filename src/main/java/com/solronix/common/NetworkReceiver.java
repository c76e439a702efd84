/*
 * Listens for UDP datagrams on port 9050 on a background thread and passes each sender's address
 * and the receive buffer to the listener. run() loops until the socket is closed, and cancel()
 * closes it from another thread so that the blocked receive() throws and the loop ends.
 */
package com.solronix.common;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NetworkReceiver extends Thread {

	private static final String TAG = "NetworkReceiver";
	
	private static final int TIME_OUT = 1000 * 10;	// 10초 
	
	DatagramSocket socket;
	
	private OnReceivedListener mListener = null;
	
	public interface OnReceivedListener {
		public void onReceived( InetAddress address, byte[] uuid );
	}
	
	public NetworkReceiver(OnReceivedListener listener)
	{
		mListener = listener;
	}
	
	public synchronized void start()
	{
		super.start();
	}
	
	@Override
	public void run()
	{
		Log.d( TAG, "broadcast receive thread run()" );

		try
		{
			socket = new DatagramSocket( 9050 );
			socket.setBroadcast(true);

			byte[] data = new byte[1024];
			DatagramPacket dataPacket = new DatagramPacket( data, data.length );

			// A receive that waits 10 seconds throws a timeout, which is an IOException caught
			// inside the loop, so the loop checks again whether the socket is closed.
			socket.setSoTimeout( TIME_OUT );
			
			while( socket != null && !socket.isClosed() ) 
			{
				try 
				{
					Log.d( TAG, "broadcast receive thread wait for receive" );
					
					socket.receive( dataPacket );
					data = dataPacket.getData();
					
					// The listener gets the shared 1024-byte buffer itself, and the next receive()
					// overwrites it, so a listener that keeps the bytes must copy them.
					mListener.onReceived( dataPacket.getAddress(), data );
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if( socket != null )
			{
				socket.close();
				socket = null;
			}
		}
		
		Log.d( TAG, "broadcast receive thread end" );
	}
	
	public void cancel()
	{
		// run() clears the field when it ends: nulling it here could come between its check and receive()
		DatagramSocket s = socket;
		if( s != null )
		{
			s.close();
		}
	}
	
	public void destroy()
	{
	}
}
