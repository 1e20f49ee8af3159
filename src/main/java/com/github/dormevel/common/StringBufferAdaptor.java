/*
 * Keeps only the most recent upperLimit characters of appended text and pre-allocates that
 * capacity. A non-positive limit keeps the 10 MB default.
 */
package com.github.dormevel.common;

public class StringBufferAdaptor {
	public static final int KB = 1024;
	public static final int MB = 1024 * 1024;

	private int upperLimit = 10 * MB;
	private StringBuffer sb = null;

	public StringBufferAdaptor() {
		sb = new StringBuffer(upperLimit);
	}

	public StringBufferAdaptor(int upperLimit) {
		if (upperLimit > 0) {
			this.upperLimit = upperLimit;
		}
		sb = new StringBuffer(this.upperLimit);
	}

	public StringBufferAdaptor append(String str) {
		sb.append(str);

		if (sb.length() > upperLimit) {
			// Drops the oldest overflow, e.g. limit 5 with "abcd" plus "xyz" leaves "cdxyz".
			sb.delete(0, sb.length() - upperLimit);
		}

		return this;
	}

	public int length() {
		return sb.length();
	}

	public String substring(int start, int end) {
		return sb.substring(start, end);
	}

	public StringBufferAdaptor delete(int start, int end) {
		sb.delete(start, end);

		return this;
	}
}
