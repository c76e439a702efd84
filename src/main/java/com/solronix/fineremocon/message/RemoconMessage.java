/*
 * Carries one RemoteAction and its parameter bytes; the body is the action's code, a single length
 * byte, then the parameter bytes.
 */
package com.solronix.fineremocon.message;

import com.solronix.fineremocon.view.RemoteAction;
import com.solronix.io.DataOutputStreamEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 원격 메시지
 * 
 */
public class RemoconMessage extends AbstractMessage {

	private RemoteAction _action = null;
	private byte[] _data;

	public RemoconMessage(RemoteAction act) {
		_action = act;
		_data = new byte[] {};
	}

	public RemoconMessage(RemoteAction act, byte[] param) {
		_action = act;
		_data = param;
	}

	/** Search Name 용, 변경 메시지 */
	public RemoconMessage(String name) {
		_action = RemoteAction.ACT_SEARCH_FOR_NAME;
		try {
			// UTF-16LE uses two bytes per character, so a name like "AB" becomes 4 bytes and is
			// sent with length byte 4.
			_data = name.getBytes( AbstractMessage.CHARSET );
		} catch (Exception e) {
			_data = new byte[] {};
		}
	}

	public RemoteAction getAction() {
		return _action;
	}

	@Override
	protected byte[] makeByteStream() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStreamEx dos = new DataOutputStreamEx( os );

		dos.writeByte( _action.getCode() );

		// A null _data from the two-argument constructor fails here, and toByteArray then returns
		// an empty array.
		if (_data.length > 0) {
			dos.writeByte( _data.length );
			dos.write( _data );
		} else {
			dos.writeByte( 0x00 );
		}

		return os.toByteArray();
	}
}
