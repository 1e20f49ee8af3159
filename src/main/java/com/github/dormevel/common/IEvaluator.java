package com.github.dormevel.common;

/**
 * A named condition that EasyBoard.evaluate answers by calling it.
 */
public interface IEvaluator {
	boolean evaluate();
}
