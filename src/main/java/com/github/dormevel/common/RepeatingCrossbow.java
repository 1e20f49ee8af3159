/*
 * Runs queued IBolt tasks in parallel rounds from a background loop thread. Callers attach bolts.
 * Once the queue has been quiet for intervalInMillis and no earlier round is still running, up to
 * slots bolts are taken and each runs on its own thread. The loop collects finished bolts and
 * requeues those that ask for a retry. After powerOff it keeps running until every bolt in flight
 * has returned. boltQueue doubles as the lock for attaching, shooting and powering off.
 */
package com.github.dormevel.common;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * This class implements a simple repeating crossbow which is based on the following usage:
 * 			new RepeatingCrossbow().attach(trigger);
 */
public class RepeatingCrossbow {

	/**
	 * The loop reads both settings on each pass, so a change takes effect without restarting it.
	 */
	private int slots = 10;
	private long intervalInMillis = 1000;

	public int getSlots() {
		return slots;
	}

	public void setSlots(int slots) {
		this.slots = slots;
	}

	public long getIntervalInMillis() {
		return intervalInMillis;
	}

	public void setIntervalInMillis(long intervalInMillis) {
		this.intervalInMillis = intervalInMillis;
	}

	public RepeatingCrossbow(int slots, long intervalInMillis) {
		setSlots(slots);
		setIntervalInMillis(intervalInMillis);

		powerOn();
	}

	public RepeatingCrossbow() {

		powerOn();
	}

	private volatile boolean powerOn = false;
	private long lastAttachTimeMillis = -1;
	private Queue<IBolt> boltQueue = new LinkedList<IBolt>();
	private Set<IBolt> shootingBolts = new HashSet<IBolt>(slots);

	public boolean attach(IBolt bolt) {
		synchronized (boltQueue) {
			if (!powerOn) {
				// Power OFF;
				return false;
			}

			if (boltQueue.add(bolt)) {
				// Every attach restarts the quiet period, so steady attaching postpones the next
				// round; e.g. with 1000 ms, attaches at 0 and 600 ms delay shooting until after
				// 1600 ms.
				lastAttachTimeMillis = System.currentTimeMillis(); // Re-set interval start time;

				return true;
			}

			return false;
		}
	}

	public void powerOn() {
		// Returns when a loop already exists, whether powered on or still draining bolts after
		// powerOff, so a second loop thread is not started.
		if (powerOn || (!powerOn && isShooting())) {
			// Already power on; or power not on and there are still bolts not returned;
			return;
		}

		powerOn = true;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (powerOn || (!powerOn && isShooting())) {
					if (isShooting()) {
						checkShootingBolts();
					} else {
						synchronized (boltQueue) {
							if (readyToShoot()) {
								shoot();
							}
						}
					}

					Thread.yield();
				}
			}
		});
		// As a daemon, the loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	protected void shoot() {
		for (int i = 0; i < slots; i++) {
			final IBolt bolt = boltQueue.poll();

			if (null == bolt) {
				return;
			}

			shootingBolts.add(bolt);
			new Thread(new Runnable() {
				@Override
				public void run() {
					bolt.shoot();
				}
			}).start();
		}
	}

	protected boolean readyToShoot() {
		return boltQueue.size() > 0
				&& shootingBolts.size() == 0
				&& System.currentTimeMillis() - lastAttachTimeMillis > intervalInMillis;
	}

	protected void checkShootingBolts() {
		Set<IBolt> retryCandidates = new HashSet<IBolt>();
		for (IBolt bolt : shootingBolts) {
			if (!bolt.isFlying()) {
				retryCandidates.add(bolt);
			}
		}

		for (IBolt bolt : retryCandidates) {
			shootingBolts.remove(bolt);
			if (bolt.needRetry()) {
				// After powerOff, attach refuses, so a bolt needing a retry is dropped instead of
				// requeued.
				attach(bolt); // Will get its priority lowered;
			}
		}
	}

	protected boolean isShooting() {
		return shootingBolts.size() > 0;
	}

	public List<IBolt> powerOff() {
		List<IBolt> remainingBolts;
		synchronized (boltQueue) {
			powerOn = false;

			remainingBolts = new LinkedList<IBolt>(boltQueue);
			boltQueue.clear();
		}

		return remainingBolts;
	}

	public boolean isPowerOff() {
		return (!powerOn && !isShooting());
	}
}
