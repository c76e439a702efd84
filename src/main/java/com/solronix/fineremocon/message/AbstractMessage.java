/*
 * Frames a message for the network: a subclass supplies its body through makeByteStream, and
 * toByteArray wraps that body as STX, body, one XOR checksum byte computed over the body, then
 * ETX.
 */
package com.solronix.fineremocon.message;

import com.solronix.common.NetworkMessage;
import com.solronix.io.DataOutputStreamEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class AbstractMessage implements NetworkMessage {

	public static final String CHARSET = "UTF-16LE";

	public static final byte[] STX = { 0x10, 0x02 };
	public static final byte[] ETX = { 0x10, 0x03 };

	/**
	 * XOR Checksum 을 만든다.
	 */
	private byte makeCheckSum( byte[] input ) {
		// Null or empty input yields 0; otherwise every byte is XORed in turn, so {0x01, 0x03}
		// gives 0x02.
		byte result = 0;

		if( input != null && input.length != 0 ) {
			result = input[0];

			for( int i = 1; i < input.length; i++ ) {
				result = (byte) ( result ^ input[i] );
			}
		}

		return result;
	}

	/**
	 * 리모콘 메시지를 바이트 형식으로 변환
	 */
	@Override
	public byte[] toByteArray() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStreamEx dos = new DataOutputStreamEx( os );

		try {
			dos.write( STX );

			byte[] data = makeByteStream();
			byte checkSum = makeCheckSum( data );

			dos.write( data );
			dos.writeByte( checkSum );

			dos.write( ETX );
		} catch (Exception e) {
			// Any failure, including one thrown by makeByteStream, yields an empty array rather
			// than a partial frame.
			return new byte[] {};
		}

		return os.toByteArray();
	}

	protected abstract byte[] makeByteStream() throws IOException;
}
