/*
 * Builds the keep-alive body: COMMAND_CODE followed by a length byte, which is 0x00 while
 * PING_DATA stays empty.
 */
package com.solronix.fineremocon.message;

import com.solronix.io.DataOutputStreamEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * KeepAlive 용 메시지
 * 
 */
public class PingMessage extends AbstractMessage {
	public static final byte COMMAND_CODE = 0x10;
	private static final byte PING_DATA[] = {};

	public PingMessage() {
	}

	@Override
	protected byte[] makeByteStream() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStreamEx dos = new DataOutputStreamEx( os );
		dos.writeByte( COMMAND_CODE );
		
		if (PING_DATA.length > 0) {
			dos.writeByte( PING_DATA.length );
			dos.write( PING_DATA );
		} else {
			// With no data the body is {0x10, 0x00}, so the checksum in the frame is 0x10.
			dos.writeByte( 0x00 );
		}
		
		return os.toByteArray();
	}
}
