package com.solronix.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * 
 * 확장한 DataOutputStream (LittleOrder 포함됨)<br>
 * DataInputStreamEx 와 짝을 이룬다.
 * 
 */
public class DataOutputStreamEx extends DataOutputStream {
	private String _defaultCharSet;

	/**
	 * 생성자 <br>
	 * @param out Output Stream
	 */
	public DataOutputStreamEx(OutputStream out) {
		this(out, Charset.defaultCharset().name());
	}

	/**
	 * 생성자 <br>
	 * @param out Output Stream
	 * @param charSetName 문자열 쓸때의 charSet 이름
	 */
	public DataOutputStreamEx(OutputStream out, String charSetName) {
		super(out);

		_defaultCharSet = charSetName;
	}

	/**
	 * 16비트 little-endian 바이트 수, 이어서 문자열 바이트를 쓴다 (readString 의 짝).
	 */
	public void writeString(String s) throws IOException {
		byte[] bytes = s.getBytes(_defaultCharSet);
		writeLittleOrder16(bytes.length);
		write(bytes);
	}

	public void writeLittleOrder16(int v) throws IOException {
		write(v & 0xFF);
		write((v >>> 8) & 0xFF);
	}

	public void writeLittleOrder32(int v) throws IOException {
		writeLittleOrder16(v);
		writeLittleOrder16(v >>> 16);
	}

	public void writeLittleOrder64(long v) throws IOException {
		writeLittleOrder32((int) v);
		writeLittleOrder32((int) (v >>> 32));
	}

	public void writeLittleOrderDouble(double v) throws IOException {
		writeLittleOrder64(Double.doubleToLongBits(v));
	}
}
