/*
 * Checked exception built from either a message or a wrapped cause.
 */
package com.github.dormevel.common;

public class UnresolvableExpressionException extends Exception {
	public UnresolvableExpressionException(String result) {
		super(result);
	}

	public UnresolvableExpressionException(Exception e) {
		super(e);
	}
}
