/*
 * Checks CronJobManager and CronJob scheduling. Every worker here pushes its subject into a
 * bounded queue, and the test thread waits on that queue with a timeout instead of sleeping for a
 * fixed time. The manager is built with a default worker, which is why tasks added with a null
 * worker still run. tearDown cancels every job so that timers cannot fire into later tests. The
 * tests cover a one-off job's life in toString, re-arming a standalone job, repeat days, parameter
 * checks and day-list parsing.
 */
package com.github.dormevel.cronjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.InvalidParameterException;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class CronJobManagerTest {
	/**
	 * A capacity of 10 is ample, since no test fires more than one job.
	 */
	private final BlockingQueue<String> done = new ArrayBlockingQueue<String>(10);
	private final CronJobManager<String> manager = new CronJobManager<String>(subject -> done.add(subject));

	@After
	public void tearDown() {
		manager.cancelAll();
	}

	@Test
	public void aOneOffJobRunsItsWorkerWithItsSubjectThenTurnsOff() throws Exception {
		Date soon = new Date(System.currentTimeMillis() + 1000);
		// The null worker falls back to the manager's default worker, and the name is trimmed, so
		// the job is stored as "job".
		manager.addTimerTask(null, " job ", true, false, null, soon, soon, "subject");
		assertTrue(manager.contains("job"));
		// The expected text is the name, an 8-character time in brackets, a 10-character date in
		// brackets, and then "Next:".
		assertTrue(manager.toString(), manager.toString().matches("(?s)\\s*job\\s+\\[[0-9:]{8}\\]\\[[0-9-]{10}\\] Next:.*"));
		assertEquals("subject", done.poll(3, TimeUnit.SECONDS));
		// The worker runs before the job marks itself off, so a short pause lets the timer thread
		// finish before toString is read.
		Thread.sleep(100);
		assertTrue(manager.toString(), manager.toString().endsWith(" OFF"));
		manager.cancel("job");
		assertFalse(manager.contains("job"));
		assertEquals("No schedule.", manager.toString());
	}

	@Test
	public void aJobTurnedOffAndOnAgainRunsOnItsAlarm() throws Exception {
		// A standalone job with its own worker; switching it off and on and then calling
		// resetAlarm must still arm it for the time half a second ahead.
		CronJob<String> job = new CronJob<String>(subject -> done.add(subject));
		Date soon = new Date(System.currentTimeMillis() + 500);
		job.setScheduleDate(soon);
		job.setStartTime(soon);
		job.setSubject("again");
		job.setAvailable(false);
		job.setAvailable(true);
		job.resetAlarm();
		assertEquals("again", done.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void repeatDaysAreAskedByJavaTimeDays() {
		CronJob<String> job = new CronJob<String>(subject -> done.add(subject));
		// setRepeatOn takes a Calendar constant (SUNDAY is 1), while isRepeatOn takes a java.time
		// day (SUNDAY is 7), so the job must map one numbering onto the other.
		job.setRepeatOn(Calendar.SUNDAY, true);
		assertTrue(job.isRepeatOn(DayOfWeek.SUNDAY));
		assertFalse(job.isRepeatOn(DayOfWeek.SATURDAY));
	}

	@Test
	public void missingOrDuplicateParametersAreRefused() {
		Date now = new Date();
		IWorker<String> worker = subject -> {
		};
		// The manager here has no default worker, so a null worker leaves nothing to run and is
		// refused.
		assertThrows(InvalidParameterException.class,
				() -> new CronJobManager<String>().addTimerTask(null, "a", true, false, null, now, now, "s"));
		assertThrows(InvalidParameterException.class, () -> manager.addTimerTask(worker, " ", true, false, null, now, now, "s"));
		assertThrows(InvalidParameterException.class, () -> manager.addTimerTask(worker, "a", true, false, null, now, null, "s"));
		// With the fourth argument false the sixth date is required, but the accepted call below
		// passes null there with that flag true. A second task named "a" is then refused as a
		// duplicate.
		assertThrows(InvalidParameterException.class, () -> manager.addTimerTask(worker, "a", true, false, null, null, now, "s"));
		assertThrows(InvalidParameterException.class, () -> manager.addTimerTask(worker, "a", true, false, null, now, now, null));
		manager.addTimerTask(worker, "a", true, true, null, null, now, "s");
		assertThrows(InvalidParameterException.class, () -> manager.addTimerTask(worker, "a", true, true, null, null, now, "s"));
	}

	@Test
	public void parsesDaysOfWeek() {
		// The names are separated by colons, and an empty string gives an empty set rather than an
		// error.
		assertEquals(EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), CronJobManager.parseDaysOfWeek("MONDAY:FRIDAY"));
		assertTrue(CronJobManager.parseDaysOfWeek("").isEmpty());
	}
}
