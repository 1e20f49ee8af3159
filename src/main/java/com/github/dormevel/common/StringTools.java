package com.github.dormevel.common;

public class StringTools {
	/**
	 * The pairs that peel removes, tried in this order.
	 */
	private static final String[][] ENCLOSING_PAIRS = { { "(", ")" }, { "[", "]" }, { "{", "}" }, { "\"", "\"" },
			{ "'", "'" } };

	public static boolean isEmpty(String s) {
		return null == s || s.trim().isEmpty();
	}

	/**
	 * Removes one enclosing pair of brackets, braces or quotes; other text comes back unchanged.
	 */
	public static String peel(String text) {
		for (String[] pair : ENCLOSING_PAIRS) {
			if (isEnclosed(text, pair[0], pair[1])) {
				return inner(text, pair[0], pair[1]);
			}
		}
		return text;
	}

	/**
	 * Removes the quote from both ends when the text is wrapped in it.
	 */
	public static String peel(String text, String quote) {
		return isEnclosed(text, quote, quote) ? inner(text, quote, quote) : text;
	}

	private static boolean isEnclosed(String text, String left, String right) {
		if (null == text) {
			return false;
		}
		String trimmed = text.trim();
		return trimmed.length() >= left.length() + right.length() && trimmed.startsWith(left)
				&& trimmed.endsWith(right);
	}

	private static String inner(String text, String left, String right) {
		String trimmed = text.trim();
		return trimmed.substring(left.length(), trimmed.length() - right.length());
	}

	public static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(Sys.RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * The value of a non-negative integer text, else -1.
	 */
	public static int parsePositiveInteger(String s) {
		if (null == s || !s.trim().matches("[0-9]+")) {
			return -1;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String padRight(String s, int width, char pad) {
		StringBuilder sb = new StringBuilder(String.valueOf(s));
		while (sb.length() < width) {
			sb.append(pad);
		}
		return sb.toString();
	}
}
