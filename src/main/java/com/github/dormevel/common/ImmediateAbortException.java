package com.github.dormevel.common;

/**
 * Unchecked: stops the whole flow rather than counting as an unresolved or false answer.
 */
public class ImmediateAbortException extends RuntimeException {
	public ImmediateAbortException(String message) {
		super(message);
	}

	public ImmediateAbortException(Exception e) {
		super(e);
	}
}
