/*
 * Checks the byte layout of outgoing frames and the string and 32-bit encodings of the message
 * streams against literal byte arrays.
 */
package com.solronix.fineremocon.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solronix.io.DataInputStreamEx;
import com.solronix.io.DataOutputStreamEx;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class FrameTest {

	@Test
	public void shortFramesCarryOneLengthByte() {
		// Between the 0x10 0x02 opener and the 0x10 0x03 closer come a leading 0x10, a single
		// length byte of 0 and a check byte 0x10, which is the XOR of the two bytes before it.
		assertArrayEquals(new byte[] { 0x10, 0x02, 0x10, 0x00, 0x10, 0x10, 0x03 }, new PingMessage().toByteArray());
	}

	@Test
	public void longFramesCarryAFourByteLittleEndianLengthAndTheXorOfThePayload() {
		byte[] frame = new CarLinkResponseMessage(0x01020304).toByteArray();
		// The check byte XORs every byte after the opener, the 0xAE marker and the length byte 4
		// included: 0xAE^4^4^3^2^1 gives 0xAE. The int 0x01020304 is written low byte first.
		assertArrayEquals(new byte[] { 0x10, 0x02, (byte) 0xAE, 4, 0, 0, 0, 4, 3, 2, 1,
				(byte) (0xAE ^ 4 ^ 4 ^ 3 ^ 2 ^ 1), 0x10, 0x03 }, frame);
	}

	@Test
	public void aStringSurvivesTheRoundTrip() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStreamEx out = new DataOutputStreamEx(os, AbstractMessage.CHARSET);
		out.writeString("서울역 3번 출구");
		// Reading this int back after the string proves that readString consumes exactly the
		// string's bytes and no more.
		out.writeLittleOrder32(-2);
		byte[] bytes = os.toByteArray();
		assertEquals(18, bytes[0]);
		assertEquals(0, bytes[1]);

		DataInputStreamEx in = new DataInputStreamEx(new ByteArrayInputStream(bytes), AbstractMessage.CHARSET);
		assertEquals("서울역 3번 출구", in.readString());
		assertEquals(-2, in.readLittleOrder32());
	}
}
