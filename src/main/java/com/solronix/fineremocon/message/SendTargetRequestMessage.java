/*
 * Builds a destination send request under command 0x84 from a POI. The payload is a transaction
 * ID, the name and the address as strings, then longitude and latitude as little-order doubles, in
 * that order.
 */
package com.solronix.fineremocon.message;

import com.solronix.send2navi.poi.POI;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 목적지 전송 요청. 응답은 같은 transID 로 온다.
 */
public class SendTargetRequestMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x84;

	private static final AtomicInteger sSequence = new AtomicInteger();

	private final String mTransID;
	private final POI mPoi;

	public SendTargetRequestMessage(POI poi) {
		mPoi = poi;
		// The ID joins the creation time in milliseconds with a counter shared by all instances.
		// Two requests made in the same millisecond therefore still differ: the first request made
		// at time 1000 gets "1000-1", the next one "1000-2".
		mTransID = System.currentTimeMillis() + "-" + sSequence.incrementAndGet();
	}

	public String getTransID() {
		return mTransID;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {
		Writer w = new Writer();
		w.writeString( mTransID );
		w.writeString( mPoi.getName() );
		w.writeString( mPoi.getAddress() );
		w.writeLittleOrderDouble( mPoi.getLongitude() );
		w.writeLittleOrderDouble( mPoi.getLatitude() );
		return w.toByteArray();
	}
}
