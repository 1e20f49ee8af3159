package com.github.dormevel.common;

/**
 * A task that RepeatingCrossbow shoots on its own thread; the caller implements it.
 */
public interface IBolt {
	void shoot();

	boolean isFlying();

	/**
	 * Asked once the bolt has landed; true puts it back in the queue.
	 */
	boolean needRetry();
}
