package com.github.dormevel.common;

/**
 * A {@link Retry} that waits until the given condition is met.
 */
public class WaitUntil extends Retry {
	public WaitUntil(String trace, IEvaluator untilCondition) {
		super(trace, untilCondition);
	}

	public WaitUntil(String trace, long timeoutInMillis, long sleepInMillis, long breakInMillis,
			IEvaluator untilCondition) {
		super(trace, timeoutInMillis, sleepInMillis, breakInMillis, untilCondition);
	}
}
