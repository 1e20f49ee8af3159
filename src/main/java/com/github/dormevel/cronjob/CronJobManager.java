/*
 * Keeps named cron jobs in the order they were added and drives each job's alarm. addTimerTask
 * checks its arguments and builds a CronJob with the given or the default worker. It then passes
 * the job to newCronJob, which stores it under its trimmed name and calls resetAlarm, so
 * scheduling starts at once. cancel switches a job off, which drops its pending timer, and then
 * removes it; cancelAll does this for every stored name. The two shared formatters are also used
 * by CronJob.toString.
 */
package com.github.dormevel.cronjob;

import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <b>CronJobManager.java</b>
 * <b>class for managing scheduled jobs.</b>
 */
public class CronJobManager<T> {
	/**
	 * Time-of-day pattern used to display a job's start time and its next run.
	 */
	public static final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Insertion order is kept, so toString lists jobs in the order they were added; keys are the
	 * trimmed job names.
	 */
	private Map<String, CronJob<T>> cronJobs = new LinkedHashMap<>();
	/**
	 * Used when addTimerTask gets a null worker; if this is also null, that job is refused.
	 */
	private IWorker<T> defaultWorker;
	
	public CronJobManager(){
	}
	
	public CronJobManager(IWorker<T> paramWorker){
		defaultWorker = paramWorker;
	}
	
	/**
	 * @category GETTER / SETTER
	 */
	public IWorker<T> getDefaultWorker() {
		return defaultWorker;
	}
	public void setDefaultWorker(IWorker<T> defaultWorker) {
		this.defaultWorker = defaultWorker;
	}
	
	/**
	 * repeatDaysOfWeek holds Calendar day numbers (Sunday=1..Saturday=7), not the java.time values
	 * that parseDaysOfWeek returns; a null set adds no days. scheduleDate is needed only when
	 * repeating is false.
	 */
	public void addTimerTask(IWorker<T> paramWorker, String paramCronJobName, boolean available, boolean repeating, Set<Integer> repeatDaysOfWeek, Date scheduleDate, Date extTime, T subject){
		IWorker<T> worker = paramWorker;
		if (worker == null){
			worker = defaultWorker;
		}
		if (worker == null){
			throw new InvalidParameterException("Parameter required: worker.");
		}
		String cronJobName = paramCronJobName;
		if (cronJobName == null || cronJobName.trim().isEmpty()){
			throw new InvalidParameterException("Parameter required: cronJobName.");
		}
		cronJobName = cronJobName.trim();
		
		// Names are compared after trimming, so " night " and "night" count as the same job.
		if (cronJobs.containsKey(cronJobName)){
			throw new InvalidParameterException("Cron Job already exists: " + cronJobName + ".");
		}
		if (extTime == null){
			throw new InvalidParameterException("Parameter required: startTime.");
		}
		if (!repeating && scheduleDate == null){
			throw new InvalidParameterException("Parameter required: scheduleDate.");
		}
		if (subject == null){
			throw new InvalidParameterException("Parameter required: subject.");
		}
		
		CronJob<T> cronJob = new CronJob<>(worker);
		cronJob.setCronJobName(cronJobName);
		cronJob.setAvailable(available);
		cronJob.setRepeating(repeating);
		cronJob.setRepeatOn(repeatDaysOfWeek, true);
		cronJob.setScheduleDate(scheduleDate);
		cronJob.setStartTime(extTime);
		cronJob.setSubject(subject);
		// Registration and scheduling come last because resetAlarm reads every field set above. If
		// available is false, or a one-off time is already past, the job stays in the map but is
		// switched off and shows OFF.
		this.newCronJob(cronJob);
	}
	
	/**
	 * @category NEW CRON JOB
	 */
	private void newCronJob(CronJob<T> extCronJob){
		if (extCronJob != null){
			cronJobs.put(extCronJob.getCronJobName(), extCronJob);
			extCronJob.resetAlarm();
		}
	}
	
	/**
	 * @category toString
	 * @param extCronJobName
	 * @return String
	 */
	public String toString(String extCronJobName){
		// An unknown name gives an empty string; otherwise the job line is followed by the
		// subject's own text.
		CronJob<T> cronJob = cronJobs.get(extCronJobName);
		if (cronJob != null){
			return 
				cronJob.toString() +
				"\r\n" +
				cronJob.getSubject().toString();
		}
		return "";
	}
	
	@Override
	public String toString(){
		String display = "";
		// Each job's text starts with a line break; an empty map gives "No schedule." instead.
		for (String key: cronJobs.keySet()){
			display += "\r\n" + cronJobs.get(key).toString();
		}
		if (display.isEmpty()){
			display = "No schedule.";
		}
		return display;
	}
	
	public boolean contains(String extCronJobName){
		return cronJobs.containsKey(extCronJobName);
	}
	
	/**
	 * @category CANCEL CRON JOB
	 */
	public void cancel(String extCronJobName){
		// Switching the job off first replaces its timer, so no pending run fires after removal;
		// an unknown name is ignored.
		CronJob<T> cronJob = cronJobs.get(extCronJobName);
		if (cronJob != null){
			cronJob.setAvailable(false);
			cronJobs.remove(extCronJobName);
		}
	}
	
	/**
	 * @category PARSE DAYS OF WEEK
	 */
	public static Set<DayOfWeek> parseDaysOfWeek(String extRepeatOnDaysOfWeek){
		// Splits on colons and maps each piece to a DayOfWeek constant by exact name, e.g.
		// "MONDAY:FRIDAY" gives {MONDAY, FRIDAY}. Any other spelling makes valueOf throw
		// IllegalArgumentException. Null or empty input gives an empty set.
		Set<DayOfWeek> daysOfWeek = new HashSet<>();
		if (extRepeatOnDaysOfWeek == null || extRepeatOnDaysOfWeek.isEmpty()){
			return daysOfWeek;
		}
		String[] sDaysOfWeek = extRepeatOnDaysOfWeek.split(":");
		for (String sDayOfWeek: sDaysOfWeek){
			daysOfWeek.add(DayOfWeek.valueOf(sDayOfWeek));
		}
		return daysOfWeek;
	}
	
	public void cancelAll(){
		// Iterate over a copy, since cancel() removes entries from the map.
		for (String cronJobName: new ArrayList<>(cronJobs.keySet())){
			this.cancel(cronJobName);
		}
	}

}
