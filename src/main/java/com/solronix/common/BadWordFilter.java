/*
 * Deletes every case-insensitive match of a fixed word list from the text and keeps the rest; null
 * stays null.
 */
package com.solronix.common;

import java.util.regex.Pattern;

/**
 * 네비게이션이 읽어 줄 문자에서 욕설을 뺀다.
 */
public class BadWordFilter {

	private static final Pattern BAD_WORDS = Pattern.compile("씨발|시발|개새끼|병신|좆|fuck|shit",
			Pattern.CASE_INSENSITIVE);

	public String removeBadWord(String text) {
		if (text == null) return null;

		return BAD_WORDS.matcher(text).replaceAll("");
	}
}
