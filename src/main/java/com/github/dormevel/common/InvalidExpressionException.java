/*
 * Checked exception built from a message alone, with no cause.
 */
package com.github.dormevel.common;

public class InvalidExpressionException extends Exception {
	public InvalidExpressionException(String message) {
		super(message);
	}
}
