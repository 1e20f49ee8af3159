/*
 * Checked exception carrying only a message string.
 */
package com.github.dormevel.dish_parser;

public class YakiException extends Exception {
	public YakiException(final String message) {
		super(message);
	}
}
