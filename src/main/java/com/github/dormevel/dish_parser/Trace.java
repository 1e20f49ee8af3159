/*
 * Wraps one string as a value: equals and hashCode follow the string, and toString returns it.
 */
package com.github.dormevel.dish_parser;

public class Trace {
	private String trace;

	public Trace(String trace) {
		this.trace = trace;
	}

	public String getTrace() {
		return trace;
	}

	@Override
	public String toString() {
		return trace;
	}

	@Override
	public boolean equals(Object t) {
		// A null trace equals nothing, not even itself.
		if (null == t || !(t instanceof Trace) || trace == null) {
			return false;
		}
		return this.trace.equals(((Trace) t).trace);
	}

	@Override
	public int hashCode() {
		return null == trace ? 0 : trace.hashCode();
	}
}
