/*
 * Sends queued network messages on a separate thread, so callers of pushMessage never wait on the
 * connection. Messages go into one of two unbounded queues. On each pass, run checks the
 * remote-control queue before the file-dump queue and sends one message, sleeping 100 ms when both
 * are empty. interrupt ends the loop by clearing the service reference.
 */
package com.solronix.finemileagelog;

import android.util.Log;

import com.solronix.common.NetworkClientSrv;
import com.solronix.common.NetworkMessage;

import java.util.concurrent.LinkedBlockingQueue;

public class SendMessageThread extends Thread {
	private static final String TAG = "NetworkService";
	private static final int THREAD_SLEEP = 100;
	private NetworkClientSrv _networkSrv = null;

	/**
	 * Remote-control actions, sent ahead of any file-dump data.
	 */
	private LinkedBlockingQueue<NetworkMessage> _remoconActionQueue = new LinkedBlockingQueue<NetworkMessage>();
	private LinkedBlockingQueue<NetworkMessage> _fileSendQueue = new LinkedBlockingQueue<NetworkMessage>();

	public SendMessageThread(NetworkClientSrv networkSrv) {
		_networkSrv = networkSrv;
	}

	public void clearRemoconActionBuffer() {
		_remoconActionQueue.clear();
	}

	public void clearFileBuffer() {
		_fileSendQueue.clear();
	}

	/**
	 * isFileDump picks the queue; add never blocks because neither queue has a capacity limit.
	 */
	public void pushMessage(NetworkMessage message, boolean isFileDump) {
		Log.i("SendMessageThread", "pushMessage() nFileDump = " + isFileDump);
		if (isFileDump) {
			_fileSendQueue.add(message);
		} else {
			_remoconActionQueue.add(message);
		}
	}

	/**
	 * A message taken while the service is not connected is dropped, not re-queued.
	 */
	private synchronized void sendMessage(NetworkMessage message) {
		if (_networkSrv == null || message == null) return;

		if (_networkSrv.getState() == NetworkClientSrv.STATE_CONNECTED) {
			_networkSrv.write(message);
		}
	}

	@Override
	public void interrupt() {
		// Clearing the reference ends the while loop at its next check; super.interrupt wakes a
		// sleeping loop, whose InterruptedException is caught and logged below.
		_networkSrv = null;
		super.interrupt();
	}

	@Override
	public void run() {
		Log.d(TAG, "SendThread is started");

		try {
			// Only one message is sent per pass, so a steady stream of remote-control actions
			// holds back file-dump data.
			while (_networkSrv != null) {

				if (_remoconActionQueue.isEmpty() == false) {
					// poll: another thread may have cleared the queue since the check
					NetworkMessage msg = _remoconActionQueue.poll();
					Log.d(TAG, "Begin Sending RemoconAction");
					sendMessage(msg);
					Log.d(TAG, "End Sending RemoconAction");
				} else if (_fileSendQueue.isEmpty() == false) {
					NetworkMessage msg = _fileSendQueue.poll();
					Log.d(TAG, "Begin Sending FileDumpData");
					sendMessage(msg);
					Log.d(TAG, "End Sending FileDumpData");
				} else {
					Thread.sleep(THREAD_SLEEP);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "send Message thread error", e);
		}

		Log.d(TAG, "SendThread is terminate");
	}
}
