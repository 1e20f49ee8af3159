/*
 * Checked exception that only wraps another exception as its cause.
 */
package com.github.dormevel.common;

public class ExpressionCalculationException extends Exception {
	public ExpressionCalculationException(Exception e) {
		super(e);
	}
}
