/*
 * Builds a text-to-speech request holding a sender and a message text, giving its base class
 * COMMAND_CODE and a payload of two strings written in UTF-16LE.
 */
package com.solronix.fineremocon.message;

import com.solronix.common.BadWordFilter;
import com.solronix.io.DataOutputStreamEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * TTS를 하기 위해 보낸다 필요한 정보 : SMS 보낸놈, 내용
 * 
 */
public class SMS_TTS_RequestMessage extends AbstractExtendMessage {

	public static final byte COMMAND_CODE = (byte) 0x88;

	private String mSender = "";
	private String mText = "";

	BadWordFilter mBadWordFilter = null;

	public SMS_TTS_RequestMessage(String sender, String message) {

		mBadWordFilter = new BadWordFilter();

		// Init
		mText = mBadWordFilter.removeBadWord( message );

		// The sender is stored as given; only the text went through the bad-word filter.
		mSender = sender;
	}

	@Override
	protected byte getCommandCode() {
		return COMMAND_CODE;
	}

	@Override
	protected byte[] getBytes() throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStreamEx dos = new DataOutputStreamEx( os, AbstractMessage.CHARSET );

		// If either field is null the payload is empty; otherwise the sender is written before the
		// text.
		if (mSender != null && mText != null) {
			dos.writeString( mSender );
			dos.writeString( mText );
		}

		return os.toByteArray();
	}
}
