package com.github.dormevel.common;

/**
 * An exception throw to notice the main flow interrupted due to some expectation
 * or assert is not met.
 */
public class NGException extends Exception {
	public NGException(String msg) {
		super(msg);
	}
}
