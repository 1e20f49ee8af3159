/*
 * Tests RepeatingCrossbow with stub bolts that count their shots; tearDown powers it off so each
 * test ends with the crossbow off.
 */
package com.github.dormevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class RepeatingCrossbowTest {
	/**
	 * Two slots and a 200 ms interval, as the timings below assume: no shot at 100 ms, two by 350
	 * ms, all by 1350 ms.
	 */
	private final RepeatingCrossbow crossbow = new RepeatingCrossbow(2, 200);

	/**
	 * Lands once shot; asks to be shot again until it has been shot the given number of times.
	 */
	static class Bolt implements IBolt {
		final AtomicInteger shots = new AtomicInteger();
		final int times;
		volatile boolean flying = true;

		Bolt(int times) {
			this.times = times;
		}

		@Override
		public void shoot() {
			shots.incrementAndGet();
			flying = false;
		}

		@Override
		public boolean isFlying() {
			return flying;
		}

		@Override
		public boolean needRetry() {
			// A due retry also marks the bolt flying again, as it was when new.
			flying = shots.get() < times;
			return flying;
		}
	}

	@After
	public void tearDown() {
		crossbow.powerOff();
	}

	@Test
	public void shootsAtMostSlotsBoltsAfterTheIntervalAndRetries() throws Exception {
		Bolt retried = new Bolt(2), second = new Bolt(1), third = new Bolt(1);
		assertTrue(crossbow.attach(retried) && crossbow.attach(second) && crossbow.attach(third));
		Thread.sleep(100);
		assertEquals(0, retried.shots.get() + second.shots.get() + third.shots.get());
		// Any thread running the crossbow's inner classes must be a daemon, so the crossbow never
		// keeps the JVM running.
		Thread.getAllStackTraces().forEach((thread, stack) -> assertTrue("a crossbow keeps the JVM alive", thread.isDaemon()
				|| Arrays.stream(stack).noneMatch(f -> f.getClassName().startsWith(RepeatingCrossbow.class.getName() + "$"))));
		Thread.sleep(250);
		assertEquals(2, retried.shots.get() + second.shots.get() + third.shots.get());
		Thread.sleep(1000);
		// retried lands twice, because needRetry asked again after its first shot.
		assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(retried.shots.get(), second.shots.get(), third.shots.get()));
	}

	@Test
	public void powerOffReturnsTheQueuedBoltsAndRefusesNewOnes() {
		Bolt queued = new Bolt(1);
		crossbow.attach(queued);
		// powerOff returns the unshot queued bolt, and attach then refuses with false.
		assertEquals(Arrays.asList(queued), crossbow.powerOff());
		assertFalse(crossbow.attach(new Bolt(1)));
		assertEquals(0, queued.shots.get());
	}
}
