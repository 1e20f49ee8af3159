package com.github.dormevel.cronjob;

/**
 * <b>IWorker.java</b>
 * <b>Interface for worker.</b>
 */
public interface IWorker<T> {
	/**
	 * CronJob calls this on its timer thread with the job's subject. A WorkException is logged and
	 * the job stays scheduled.
	 */
	void work(T subject) throws WorkException;
}
