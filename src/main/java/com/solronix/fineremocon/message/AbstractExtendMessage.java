/*
 * Frames an extended message as one command byte, a four-byte little-endian payload length, and
 * the payload from getBytes. Subclasses build payloads with Writer and parse received ones with
 * reader and readBlock. All three use the shared CHARSET and the same length-prefix layout, so a
 * Writer.block output reads back through readBlock.
 */
package com.solronix.fineremocon.message;

import com.solronix.io.DataInputStreamEx;
import com.solronix.io.DataOutputStreamEx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 확장 메시지: 명령 코드(0x80~0xFF), 4바이트 little-endian 길이, 데이터.
 */
public abstract class AbstractExtendMessage extends AbstractMessage {

	protected abstract byte getCommandCode();

	protected abstract byte[] getBytes() throws IOException;

	@Override
	protected byte[] makeByteStream() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStreamEx dos = new DataOutputStreamEx( os );

		byte[] data = getBytes();
		dos.writeByte( getCommandCode() );
		// Example: a one-byte payload 01 under command 0xA1 frames as A1, 01 00 00 00, 01, six
		// bytes in all.
		dos.writeLittleOrder32( data.length );
		dos.write( data );

		return os.toByteArray();
	}

	/** 수신한 데이터를 읽는 스트림 (문자열은 UTF-16LE). */
	protected static DataInputStreamEx reader( byte[] data ) {
		return new DataInputStreamEx( new ByteArrayInputStream( data ), CHARSET );
	}

	/** 길이(4바이트 little-endian)가 앞에 붙은 바이트 배열을 읽는다. */
	protected static byte[] readBlock( DataInputStreamEx dis ) throws IOException {
		// The length prefix is read first, then used as the count of bytes to read.
		return dis.readBytes( dis.readLittleOrder32() );
	}

	/** getBytes 가 데이터를 쓰는 스트림과 그 버퍼. */
	protected static class Writer extends DataOutputStreamEx {
		private final ByteArrayOutputStream _buffer;

		public Writer() {
			this( new ByteArrayOutputStream() );
		}

		private Writer( ByteArrayOutputStream buffer ) {
			super( buffer, CHARSET );
			_buffer = buffer;
		}

		public Writer block( byte[] data ) throws IOException {
			writeLittleOrder32( data.length );
			write( data );
			return this;
		}

		public byte[] toByteArray() {
			return _buffer.toByteArray();
		}
	}
}
