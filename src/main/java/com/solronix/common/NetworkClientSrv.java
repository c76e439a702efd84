package com.solronix.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solronix.finemileagelog.DataInstance;
import com.solronix.finemileagelog.Environment;
import com.solronix.finemileagelog.MainActivity;
import com.solronix.fineremocon.message.AbstractMessage;
import com.solronix.fineremocon.message.AccStatusResponseMessage;
import com.solronix.fineremocon.message.BackUpAbleRequestMessage;
import com.solronix.fineremocon.message.BackUpDataMessage;
import com.solronix.fineremocon.message.BackUpEndMessage;
import com.solronix.fineremocon.message.BackUpStartRequestMessage;
import com.solronix.fineremocon.message.CaptureSaveRequestMessage;
import com.solronix.fineremocon.message.CarLinkStartMessage;
import com.solronix.fineremocon.message.DeviceVersionMessage;
import com.solronix.fineremocon.message.MacAddressReceiveMsg;
import com.solronix.fineremocon.message.PingMessage;
import com.solronix.fineremocon.message.RecoverDataResultMessage;
import com.solronix.fineremocon.message.RecoverEndMessage;
import com.solronix.fineremocon.message.RecoverRequestMessage;
import com.solronix.fineremocon.message.RecoverStartMessage;
import com.solronix.fineremocon.message.RemoconMessage;
import com.solronix.fineremocon.message.SendTargetResponseMessage;
import com.solronix.fineremocon.message.VersionRequestMessage;
import com.solronix.fineremocon.view.RemoteAction;
import com.solronix.io.DataInputStreamEx;
import com.solronix.mobileap.MobileAPConnector;
import com.solronix.network.API;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.StringTokenizer;

public class NetworkClientSrv
{
	private static final String TAG = "NetworkClientSrv";

	private static final boolean D = true;

	// Message types sent from the NetworkClientSrv Handler
	public static final int MESSAGE_STATE_CHANGE = 1;					// 상태가 변경되었을때
	public static final int MESSAGE_SOCKET_CONNECTED = 4;				// Connect Thread에서 Recevie할수 있도록 변경되었을때
	public static final int MESSAGE_ERROR = 5;							// 에러 발생했을때
	// Router와 연결중 에러
	public static final int ERROR_CONNECT_FAIL = 1;						// Socket 연결 실패
	public static final int ERROR_CONNECT_LOST = 2;						// Socket 연결 끊겼을때 
	public static final int ERROR_ACCEPT_FAIL = 3;						// Socket 연결 수락 실패 (Receiver가 Accept 실패)

	// Key names received from the NetworkClientSrv Handler
	public static final String DEVICE_NAME = "device_name";

	// Constants that indicate the current connection state
	public static final int STATE_NONE = 0;       // we're doing nothing
	public static final int STATE_SEARCH = 1;       // we're searching
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public static final int STATE_CONNECTED = 3;  // now connected to a remote device

	/* Constants for Ping Msg */
	private final static int     MSG_SEND_PING			= 0;
	private final static int     MSG_RECEIVE_PING		= 1;
	private final static int 	 MSG_START_PING     	= 2;
	private final static int     MSG_SHOW_CONNECT_NOTI  = 3;
	private final static int	 MSG_PING_DEAD_CHK		= 4;
	private final static int	 MSG_SEND_CON			= 5;
	private final static int	 MSG_SEND_DISCON		= 6;
	private final static int	 MSG_RESTART_SOCKET	 	= 7;

	// Ping 통신 관련
	public static int PING_STATE = STATE_NONE;
	private final static int PING_SEND_TIME	=3000;		// 핑보내는 주기 
	private final static int PING_CHK_DELAY 	= 5000;		// 핑 수신 후 PING_CHK_DELAY 뒤에 핑 생존 여부를 확인함
	
	public static int mnPingCnt;
	public static boolean mIsPingAlive = false;

	private static final int PORT = 8000;
	private static final int SOCKET_MAX_SIZE = 1024 * 1000; // 1000Kb



	// Member fields
	private int mState;
	private InetAddress mConnectedAddress;
	private InetAddress mConnectAddress;
	private NetworkStateObserver mObserver;
	private NetworkStateHandler mNetworkStateHandler;
	Context mContext;


	private static final int SOCKET_TIME_OUT = 1000 * 10; // Socket TimeOut 10초

	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	/**
	 * Constructor. Prepares a new NetworkCommu session.
	 *
	 * @param context The UI Activity Context
	 * @param observer The observer that receives connection events
	 */
	public NetworkClientSrv( Context context, NetworkStateObserver observer )
	{
		mContext = context;
		mObserver = observer;
		mNetworkStateHandler = new NetworkStateHandler( observer );
	}

	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	public  synchronized void setState( int state )
	{
		if( state == STATE_NONE && PING_STATE == STATE_NONE)
		{
			// 불필요한 STATE_NONE진입시 실행방지
			 return;
		}
		else if(state == STATE_NONE)
			{
			if( PING_STATE != STATE_NONE )
			{
				PING_STATE = STATE_NONE;
				mHandler.sendEmptyMessage( MSG_SEND_DISCON );
			}
		}
		else if(state == STATE_CONNECTED)
		{
			// 이미 연결된 상태이면 무시
			if( PING_STATE == STATE_CONNECTED )
				return;

			PING_STATE = STATE_CONNECTED;
			mHandler.sendEmptyMessage( MSG_SEND_CON );
		}
		
		mState = state;
		mNetworkStateHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	/**
	 * Return the current connection state.
	 */
	public synchronized int getState()
	{
		return mState;
	}
	
	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 * @param address  The address of the device to connect
	 */
	public synchronized void startConnectThread( InetAddress address )
	{
		Log.i( TAG, "## connecting to: " + address.getHostAddress() );

		// Cancel any thread attempting to make a connection
		if( mConnectThread != null )
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if( mConnectedThread != null )
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread( address );
		mConnectThread.start();
		mConnectAddress = address;
		setState( STATE_SEARCH );
	}
	
	/**
	 * Start the ConnectedThread to begin managing a AP connection
	 * 
	 * @param socket The socket on which the connection was made
	 * @param address The address of the device that has been connected
	 */
	public synchronized void connected( Socket socket, InetAddress address )
	{
		if( D ) Log.d( TAG, "connected" );

		// Cancel the thread that completed the connection
		if( mConnectThread != null )
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		// Cancel any thread currently running a connection
		if( mConnectedThread != null )
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// send the name of the connected device back to the UI Activity
		mNetworkStateHandler.obtainMessage( MESSAGE_SOCKET_CONNECTED, address ).sendToTarget();

		setState( STATE_CONNECTED );
		
		mConnectAddress = null;
		mConnectedAddress = address;

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread( socket );
		mConnectedThread.start();
	}
	
	/**
	 * function: stop
	 * Stop all threads
	 * 
	 * return: void
	 */
	public synchronized void stop()
	{      
		if( D ) Log.d( TAG, "stop" );

		// PING Msg 초기화
		mHandler.removeMessages(MSG_RECEIVE_PING);
		mHandler.removeMessages(MSG_SEND_PING);
		mConnectedAddress = null;
		mConnectAddress = null;
		
		if( mConnectThread != null )
		{
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if( mConnectedThread != null )
		{
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState( STATE_NONE );
	}
	
	/**
	 * function: write
	 * Write to the ConnectedThread in an unsynchronized manner
	 * @param message The message to write
	 * @see ConnectedThread#write(NetworkMessage)
	 * 
	 * return: void
	 */
	public void write( NetworkMessage message )
	{
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized( this )
		{
			if( mState != STATE_CONNECTED ) return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write( message );
	}
	
	/**
	 * This thread runs while attempting to make an outgoing connection
	 * with a device. It runs straight through; the connection either
	 * succeeds or fails.
	 */
	private class ConnectThread extends Thread
	{
		private final InetAddress mmAddress;
		private Socket mmSocket;
		private final int TIME_OUT = 10000; // 10 sec.


		public ConnectThread( InetAddress address )
		{
			mmAddress = address;
		}

		public void run()
		{
			try
			{
				if(mObserver == null)
				{	
					Log.d(TAG, "socket is disconnecting");
					return;
				}
				mmSocket = new Socket();
				InetSocketAddress endPoint = new InetSocketAddress( mmAddress, PORT );
				Log.d( TAG, "[ConnectThread] connecting to : " + endPoint.toString() );
				mmSocket.connect(endPoint, TIME_OUT );

				// 연결은 성공했는데 response 를 받지 못할 경우 timeout 을 표시한다.
				setState( STATE_CONNECTING );
				mHandleTimeOut.sendEmptyMessageDelayed( 0, TIME_OUT );

				Log.d( TAG, "[ConnectThread] mmSocket.getInputStream()" );
				DataInputStreamEx dis = new DataInputStreamEx( mmSocket.getInputStream(), "UTF-16LE" );

				Log.d( TAG, "wait read" );
				byte data1 = (byte)dis.read();
				Log.d( TAG, "1st byte : " + FineUtil.byteToHex( data1 ) );
				if( data1 != AbstractMessage.STX[0] )
					throw new IOException( "unknown packet format!!" );

				data1 = dis.readByte();
				Log.d( TAG, "2nd byte : " + FineUtil.byteToHex( data1 ) );
				if( data1 != AbstractMessage.STX[1] )
					throw new IOException( "unknown packet format!!" );

				byte cmd = dis.readByte();
				Log.d( TAG, "command code : " + FineUtil.byteToHex( cmd ) );
				if( cmd != DeviceVersionMessage.COMMAND_CODE )
					throw new IOException( "is not DeviceVersionMessage!!" );

				Log.d( TAG, "data size : " + dis.readBigOrder32() );

				String jsonString = dis.readString();
				Log.d( TAG, "receive data : " + jsonString );

				StringTokenizer st = new StringTokenizer( jsonString, "|" );
				int n = st.countTokens();
				if( n < 3 )
					throw new IOException( "data is not correct" );


				String tid = st.nextToken();
				String deviceName = st.nextToken();
				String deviceVersion = st.nextToken();
				String macAddress = "";

				if( st.countTokens() == 1 )
					macAddress = st.nextToken();

				Log.d( TAG, "[ConnectThread] deviceName : " + deviceName );
				Log.d( TAG, "[ConnectThread] deviceVersion : " + deviceVersion );
				Log.d( TAG, "[ConnectThread] tid : " + tid );
				Log.d( TAG, "[ConnectThread] macAddress : " + macAddress );

				// trailing byte
				data1 = dis.readByte();

				// end marker
				byte[] etx = new byte[2];
				dis.readFully( etx );

				// The frame is read to its end first: the connected thread reads the same stream.
				Log.d( TAG, "[ConnectThread] onDefaultDeviceCheck" );
				mObserver.onDefaultDeviceCheck( tid, deviceName, deviceVersion, macAddress );
			}
			catch( IOException e )
			{
				Log.e( TAG, Log.getStackTraceString( e ) );
				Socket s = mmSocket;
				try
				{
					if( s != null )
						s.close();
				}
				catch( IOException e1 )
				{
					Log.e( TAG, "", e1 );
				}

				mHandler.sendEmptyMessageDelayed(MSG_RESTART_SOCKET, 1000);
				if( !mIsCancel )
					mNetworkStateHandler.obtainMessage( MESSAGE_ERROR, ERROR_CONNECT_FAIL, -1 ).sendToTarget();
			}
			finally
			{
				mHandleTimeOut.removeMessages( 0 );
			}
		}

		private boolean mIsCancel = false;

		private void cancel()
		{
			mIsCancel = true;
		}

		private Handler mHandleTimeOut = new Handler()
		{

			public void handleMessage( Message msg )
			{
				Log.d( TAG, "connecting timeout address : " + mmAddress.getHostAddress() );
				// AP MODE :: TIMEOUT 일때 열려있는 Socket 닫아준다.
				if(mmSocket != null)
				{
					try 
					{
						mmSocket.close();
					} 
					catch (Exception e) 
					{
						Log.e( TAG, "", e );
					}
					
					mmSocket = null;
				}
			}
		};

		private void startConnectedThread()
		{
			connected( mmSocket, mmAddress );
		}
	}

	/**
	 * This thread runs during a connection with a remote device.
	 * It handles all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread
	{
		private final Socket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		private boolean mIsCancel = false;

		public ConnectedThread( Socket socket )
		{
			Log.d(TAG, "create ConnectedThread");
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try 
			{
				if(mmSocket == null)
				{	
					throw new IOException( "mmSocket is null" );
				}
				
				// 소켓 수신 Timeout을 걸어준다.
				mmSocket.setSoTimeout(SOCKET_TIME_OUT);
				
				// Get the socket input and output streams
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch( IOException e )
			{
				Log.e( TAG, "temp sockets not created", e );
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		private NetworkMessage parserMessage( byte cmd, byte[] data ) throws Exception
		{
			// PING Msg일때 별도 처리
			if(cmd == PingMessage.COMMAND_CODE)
				return new PingMessage();			
			else if(cmd > 0)
			{
				RemoteAction action = RemoteAction.getRemoteAction( cmd );
				return new RemoconMessage( action, data );
			}
			else if( cmd == AccStatusResponseMessage.COMMAND_CODE )
				return new AccStatusResponseMessage( data );
			else if( cmd == VersionRequestMessage.COMMAND_CODE )
				return new VersionRequestMessage( data );
			else if( cmd == SendTargetResponseMessage.COMMAND_CODE )
				return new SendTargetResponseMessage( data );
			else if( cmd == DeviceVersionMessage.COMMAND_CODE )
				return new DeviceVersionMessage( data );
			else if( cmd == BackUpAbleRequestMessage.COMMAND_CODE )
				return new BackUpAbleRequestMessage( data );
			else if( cmd == BackUpDataMessage.COMMAND_CODE )
				return new BackUpDataMessage( data );
			else if( cmd == BackUpEndMessage.COMMAND_CODE )
				return new BackUpEndMessage( data );
			else if( cmd == BackUpStartRequestMessage.COMMAND_CODE )
				return new BackUpStartRequestMessage( data );
			else if( cmd == RecoverRequestMessage.COMMAND_CODE )
				return new RecoverRequestMessage( data );
			else if( cmd == RecoverDataResultMessage.COMMAND_CODE )
				return new RecoverDataResultMessage( data );
			else if( cmd == RecoverStartMessage.COMMAND_CODE )
				return new RecoverStartMessage( data );
			else if( cmd == RecoverEndMessage.COMMAND_CODE )
				return new RecoverEndMessage( data );
			else if( cmd == CaptureSaveRequestMessage.COMMAND_CODE )
				return new CaptureSaveRequestMessage( data );
			else if( cmd == MacAddressReceiveMsg.COMMAND_CODE )
				return new MacAddressReceiveMsg(data);
			else if( cmd == CarLinkStartMessage.COMMAND_CODE )
			{
				Log.i( TAG, "###################### CarLinkStartMessage" );
				return new CarLinkStartMessage(data);
			}
			else 
				return null;
		}

		public NetworkMessage readMessage( InputStream inputStream ) throws IOException
		{
			try 
			{
				DataInputStreamEx dis = new DataInputStreamEx( inputStream, "UTF-16LE" );

				byte d1 = (byte)inputStream.read();
				if( d1 != AbstractMessage.STX[0] )
					throw new IOException( "unknown data format!! " + d1 );

				d1 = dis.readByte();
				if( d1 != AbstractMessage.STX[1] )
					throw new IOException( "unknown data format!! " + d1 );

				byte cmd = dis.readByte();
				byte[] msg;

				// cmd 가 양수이면 길이는 1바이트
				if( cmd > 0 )
				{
					short size = (short)(dis.readByte() & 0xFF);
					
					msg = new byte[size];
					dis.readFully( msg );

					// 핑 수신 처리를 핸들러에 바로 Send
					mHandler.sendEmptyMessageDelayed(MSG_RECEIVE_PING, 0);
				}
				else
				{
					int size = dis.readLittleOrder32();
					if( size < 0 || size > SOCKET_MAX_SIZE )
						throw new IOException( "data size out of range : " + size );
					msg = new byte[size];
					dis.readFully( msg );
				}

				// checksum ( 버림 )
				dis.readByte();

				// etx
				byte[] etx = new byte[2];
				dis.readFully( etx );

				return parserMessage( cmd, msg );
			}
			catch( IOException e )
			{
				throw e;
			}
			catch( Exception e )
			{
				Log.e( TAG, "readMessage()", e );
				return null;
			}
		}

		public void run()
		{
			Log.i( TAG, "###################### Connected to Navigation ######################" );

			Intent intent = new Intent("com.solronix.smartfinedrive.common.br");
			intent.putExtra( "BR_COMMON_CMD", "BR_COMMON_HIDE_NOTI" );
			mContext.sendBroadcast(intent);

			mHandler.sendEmptyMessageDelayed(MSG_SHOW_CONNECT_NOTI, 100);
			// Ping Msg Start
			mHandler.sendEmptyMessage(MSG_START_PING);

			// DeviceVersion 정보 조회
			Environment et = new Environment(mContext);
			et.getDefaultDeviceVERSION();

			// Keep listening to the InputStream while connected
			while( true )
			{
				try
				{
					if( mmInStream != null )
					{
						if( mObserver != null )
						{
							NetworkMessage message = readMessage( mmInStream );
							if( message != null )
								mObserver.onReadCompleted( message );
						}
						else
							mmInStream.read();
					}
					else
						throw new IOException( "mmInStream is null" );
				}
				catch( IOException e ) 
				{
					// 접속 해제시 전송 Message 처리
					Log.e( TAG, "################### Disconnected from Navigation ##################" );
					
					Intent intentLost = new Intent("com.solronix.smartfinedrive.common.br");
					intentLost.putExtra( "BR_COMMON_CMD", "BR_COMMON_CONNECTION_LOST" );
					mContext.sendBroadcast(intentLost);
					
					Intent intentReconnect = new Intent("com.solronix.smartfinedrive.common.br");
					intentReconnect.putExtra( "BR_COMMON_CMD", "BR_COMMON_RECONNECTING" );
					mContext.sendBroadcast(intentReconnect);

					// 끊어진 것 처리
					connectionLost();

					if( !mIsCancel )
						mNetworkStateHandler.obtainMessage( MESSAGE_ERROR, ERROR_CONNECT_LOST, -1 ).sendToTarget();

					break;
				}
			}
		}

		private void write( NetworkMessage message )
		{
			try
			{
				byte[] buffer = message.toByteArray();
				if( buffer != null && mmOutStream != null )
				{
					mmOutStream.write( buffer );

					if( mObserver != null )
						mObserver.onWriteCompleted( message );
				}
				else
					throw new IOException( "message buffer or mmOutStream is null" );
			}
			catch( IOException e )
			{
				Log.e( TAG, "Exception during write", e );
				connectionLost();
				
				if( !mIsCancel )
					mNetworkStateHandler.obtainMessage( MESSAGE_ERROR, ERROR_CONNECT_LOST, -1 ).sendToTarget();
			}
		}

		private void cancel()
		{
			try
			{
				// AP MODE :: 명시적으로 cancel 되었다는 플래그 설정
				mIsCancel = true;
				if( mmSocket != null )
					mmSocket.close();
			}
			catch( IOException e )
			{
				Log.e( TAG, "close() of connect socket failed", e );
			}
		}
	}

	private void connectionFailed()
	{
		// Send a failure message back to the Activity
		setState( STATE_NONE );
	}

	private void connectionLost()
	{
		setState( STATE_NONE );
	}

	public InetAddress getConnectedAddress()
	{
		return mConnectedAddress;
	}

	public InetAddress getConnectAddress()
	{
		return mConnectAddress;
	}

	public void startConnectedThread(boolean result)
	{
		Log.d( TAG, "startConnectedThread() result = " + result );

		if( result && mConnectThread != null )
			mConnectThread.startConnectedThread();
		else
		{
			stop();
			connectionFailed();
		}
	}

	/**
	 * Help to get message from thread in non-UI part and decide which message will be send from thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage( Message msg )
		{
			switch( msg.what )
			{
			case MSG_RECEIVE_PING:
				mnPingCnt++;
				mIsPingAlive = true;
				mHandler.removeMessages(MSG_SEND_PING);
				mHandler.sendEmptyMessageDelayed(MSG_SEND_PING, PING_SEND_TIME);
				mHandler.removeMessages(MSG_PING_DEAD_CHK);
				mHandler.sendEmptyMessageDelayed(MSG_PING_DEAD_CHK, PING_CHK_DELAY);
				break;
			case MSG_SEND_PING:
				write(new PingMessage());
				// 핑 보내고 나서 MSG_PING_DEAD_CHK 를 다시 예약함.
				mHandler.removeMessages(MSG_PING_DEAD_CHK);
				mHandler.sendEmptyMessageDelayed(MSG_PING_DEAD_CHK, PING_SEND_TIME);
				break;
			case MSG_PING_DEAD_CHK:
				if(!mIsPingAlive)
				{
					mHandler.sendEmptyMessage(MSG_SEND_PING);
				}
				mIsPingAlive = false;
				break;
			case MSG_START_PING:
				mHandler.sendEmptyMessage(MSG_SEND_PING);
				break;
			case MSG_SHOW_CONNECT_NOTI:
				if(mState == STATE_CONNECTED)
				{
					Intent intent = new Intent("com.solronix.smartfinedrive.common.br");
					intent.putExtra( "BR_COMMON_CMD", "BR_COMMON_CONNECTION_COMPLETE" );
					mContext.sendBroadcast(intent);
				}
				break;
			case MSG_SEND_CON:
				if(DataInstance.createInstance(mContext).getBtOffPrep())
				{
					//BT에 의한 끊김일때는 -> Ping에서 Connect 때만 BT OFF시켜줌
					MobileAPConnector.mbBtOffBySmartFine = true;
					FineUtil.setBluetooth(false);
				}
				
				API.sendScreenIndex( "99999999" );
				break;
			case MSG_SEND_DISCON:
				API.sendScreenIndex( "88888888" );
				break;
			case MSG_RESTART_SOCKET:
				if(MainActivity.getInstance() != null)
					MainActivity.getInstance().restart_socket();
				break;
			}
			
		}
	};

}
