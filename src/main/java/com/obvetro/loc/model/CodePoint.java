/*
 * Holds a text and a code point; toText renders the code point, and 0 gives "".
 */
package com.obvetro.loc.model;

public final class CodePoint {
	public String text;
	public int codePoint;
	
	public final String toText() {
		if (codePoint == 0) return "";
		return String.valueOf(Character.toChars(codePoint));
	}
}
