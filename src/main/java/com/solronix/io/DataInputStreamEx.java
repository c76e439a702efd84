/*
 * Reads binary records from a wrapped stream, adding little-endian integer and floating-point
 * reads and three zero-terminated string readers to DataInputStream's big-endian ones. String
 * readers decode with the charset name given at construction, or the platform default when none is
 * given. Length-prefixed strings take their length from readLittleOrder16. Little-endian reads go
 * through readBytes, which uses readFully, so a stream that ends early throws EOFException instead
 * of returning a short value.
 */
package com.solronix.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * 
 * 확장한 DataInputStream (LittleOrder 포함됨)<br>
 * 
 */
public class DataInputStreamEx extends DataInputStream {
	private static String TAG = DataInputStreamEx.class.getSimpleName();
	/**
	 * Charset name passed to new String in every string reader; an unknown name makes those calls
	 * throw UnsupportedEncodingException.
	 */
	private String _defaultCharSet;

	/**
	 * 생성자 <br>
	 * @param in Input Stream
	 */
	public DataInputStreamEx(InputStream in) {
		this(in, Charset.defaultCharset().name());
	}

	/**
	 * 생성자 <br>
	 * @param in Input Stream
	 * @param charSetName 문자열 읽을때의 charSet 이름 
	 */
	public DataInputStreamEx(InputStream in, String charSetName) {
		super(in);

		_defaultCharSet = charSetName;
	}
	
	public String readString() throws IOException {
		// The prefix is a two-byte little-endian length; masking with 0xFFFF turns the signed
		// short into 0..65535, so bytes 00 80 give 32768 rather than a negative size.
		int len = readLittleOrder16() & 0xFFFF;
		byte[] bytes = new byte[len];
		
		this.readFully(bytes);
		
		int realEndIndex = 0;
		// Scans in two-byte steps for a 00 00 pair and stops at its offset; with no pair,
		// realEndIndex reaches the buffer length. For bytes 41 00 00 00 the loop stops at 2, so
		// two bytes are decoded.
		for(realEndIndex = 0; realEndIndex < bytes.length; realEndIndex+=2){
			if(bytes[realEndIndex] == '\0' && bytes[realEndIndex + 1] == '\0'){
				break;
			}
		}
		
		return new String(bytes, 0, realEndIndex, _defaultCharSet);
	}

	/**
	 * Reads a fixed-size field instead of a length-prefixed one and applies the same two-byte
	 * terminator scan, but returns null when the field starts with the terminator, including a
	 * length of 0.
	 */
	public String readString(int length) throws IOException {
		int len = length;
		byte[] bytes = new byte[len];

		this.readFully(bytes);
		
		int realEndIndex = 0;
		for(realEndIndex = 0; realEndIndex < bytes.length; realEndIndex+=2){
			if(bytes[realEndIndex] == '\0' && bytes[realEndIndex + 1] == '\0'){
				break;
			}
		}
		
		if(realEndIndex == 0){
			return null;
		}else{
			return new String(bytes, 0, realEndIndex, _defaultCharSet);
			
		}
	}
	
	/**
	 * Single-byte variant: the first 00 ends the text and surrounding whitespace is trimmed, so
	 * the field "ab " followed by 00 yields "ab". An all-zero field yields an empty string, not
	 * null.
	 */
	public String unpackString(int length) throws IOException {
		int len = length;
		byte[] bytes = new byte[len];

		this.readFully(bytes);
		
		int realEndIndex = 0;
		for(realEndIndex = 0; realEndIndex < bytes.length; realEndIndex++){
			if(bytes[realEndIndex] == '\0'){
				break;
			}
		}
		
		return new String(bytes, 0, realEndIndex, _defaultCharSet).trim();
	}
	
	public byte[] readBytes(int size) throws IOException {
		byte[] bytes = new byte[size];
		this.readFully(bytes);
		return bytes;
	}

	public short readLittleOrder16() throws IOException {
		byte[] bytes = readBytes(2);
		
		// Byte 0 is the low byte: reading 34 12 gives 0x1234.
		return (short)(((bytes[1] & 0xFF) << 8) 
				| ((bytes[0] & 0xFF) << 0));
	}
	
	public int readLittleOrder32() throws IOException {
		byte[] bytes = readBytes(4);
		
		return ((bytes[3] & 0xFF) << 24) 
				| ((bytes[2] & 0xFF) << 16)
				| ((bytes[1] & 0xFF) << 8)
				| ((bytes[0] & 0xFF) << 0);
	}
	
	public long readLittleOrder64() throws IOException {
		byte[] bytes = readBytes(8);
		
		// Addition gives the same result as OR because each shifted byte occupies its own eight
		// bits. The casts to long keep shifts of 32 and above from wrapping in int arithmetic.
		return ((long)(bytes[7] & 0xFF) << 56) 
				+ ((long)(bytes[6] & 0xFF) << 48)
				+ ((long)(bytes[5] & 0xFF) << 40)
				+ ((long)(bytes[4] & 0xFF) << 32)
				
				+ ((long)(bytes[3] & 0xFF) << 24) 
				+ ((long)(bytes[2] & 0xFF) << 16)
				+ ((long)(bytes[1] & 0xFF) << 8)
				+ ((long)(bytes[0] & 0xFF) << 0);
	}
	
	public float readLittleOrderFloat() throws IOException{
		int intBit = readLittleOrder32();
		// Reinterprets the raw bits, so 00 00 80 3F read little-endian gives 0x3F800000, which is
		// 1.0f.
		float floatValue = Float.intBitsToFloat(intBit);
		
		return floatValue;
	}

	public double readLittleOrderDouble() throws IOException{
		long intBit = readLittleOrder64();
		double doubleValue = Double.longBitsToDouble(intBit);
		
		return doubleValue;
	}

	public short readBigOrder16() throws IOException{
		// The big-order reads delegate to DataInputStream, which already reads the high byte
		// first.
		return super.readShort();
	}
	
	public int readBigOrder32() throws IOException{
		return super.readInt();
	}
	
	public long readBigOrder64() throws IOException{
		return super.readLong();
	}
	
	public float readBigOrderFloat() throws IOException{
		return super.readFloat();
	}
	
	public double readBigOrderDouble() throws IOException{
		return super.readDouble();
	}
}
