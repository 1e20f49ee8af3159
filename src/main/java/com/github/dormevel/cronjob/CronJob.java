package com.github.dormevel.cronjob;

import com.github.dormevel.common.DateTimeTools;
import com.github.dormevel.common.StringTools;

import java.security.InvalidParameterException;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * <b>CronJob.java</b>
 * <b>Class for cron job.</b>
 */
class CronJob<T> {
	/**
	 * Logging only; a WorkException's message is written here and the job keeps its schedule.
	 */
	private static final Logger log = Logger.getLogger(CronJob.class.getName());
	
	/**
	 * Daemon timer, so pending alarms never keep the JVM alive on their own.
	 */
	private Timer timer = new Timer(true);
	private IWorker<T> worker;
	
	private String cronJobName = null;
	private boolean available = true;
	private boolean repeating = false;
	/**
	 * Values use Calendar.DAY_OF_WEEK numbering (Sunday=1 through Saturday=7), because getNextTime
	 * compares them against Calendar.get(DAY_OF_WEEK).
	 */
	private Set<Integer> repeatDaysOfWeek = new HashSet<>(); //Current implementation supports only repeating by day of week.
	private Calendar scheduleDate = null;
	private Calendar startTime = null;
	private T subject = null;
	private Date nextTime = null;
	
	public CronJob(IWorker<T> paramWorker){
		if (paramWorker == null){
			throw new InvalidParameterException("Parameter required: worker.");
		}
		worker = paramWorker;
	}
	
	/**
	 * @category RESET ALARM
	 */
	public void resetAlarm(){
		nextTime = getNextTime();
		if (nextTime != null && nextTime.after(new Date())){
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					try {
						worker.work(subject);
					} catch (WorkException e) {
						log.error(e.getMessage());
					} finally {
						resetAlarm();
					}
				}
			}, nextTime);
		}
		else{
			this.setAvailable(false);
		}
	}
	
	/**
	 * @category GET NEXT TIME
	 */
	private Date getNextTime(){
		Date ret = null;
		
		// getStartTime returns a clone, so moving the date below never changes the stored start
		// time.
		Calendar scheduleTime = this.getStartTime();
		if (!this.isAvailable() || scheduleTime == null){
			return ret;
		}
		
		Calendar now = Calendar.getInstance();
		// Repeating only happens on the picked days of week.
		if (this.isRepeating()){
			
			if (repeatDaysOfWeek == null || repeatDaysOfWeek.size() <= 0){
				return ret;
			}
			
			// Repeat at same time on each week.
			scheduleTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
			
			// If scheduleTime has passed or day of week is not picked, forward 1 day.
			while (scheduleTime.before(now) || !repeatDaysOfWeek.contains(scheduleTime.get(Calendar.DAY_OF_WEEK))){
				scheduleTime.add(Calendar.DATE, 1);
			}
			ret = scheduleTime.getTime();
		}
		else{
			// Only non-repeating jobs reach this branch. The manager requires scheduleDate for
			// them.
			Calendar date = this.getScheduleDate();
			// Set schedule date same as scheduleTime.
			scheduleTime.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			if (scheduleTime.after(now)){
				ret = scheduleTime.getTime();
			}
		}
		
		return ret;
	}
	
	/**
	 * @category GETTER / SETTER
	 */
	public boolean isAvailable() {
		return available;
	}
	public void setAvailable(boolean available) {
		this.available = available;
		// Clearing nextTime makes toString show OFF until resetAlarm computes a new time.
		nextTime = null;
		if (!this.available){
			// Timer.cancel discards pending alarms, and a cancelled Timer accepts no further
			// schedules, so a fresh one takes its place for a later resetAlarm.
			timer.cancel();
			timer = new Timer(true);
		}
	}
	
	public String getCronJobName() {
		return cronJobName;
	}
	public void setCronJobName(String cronJobName) {
		this.cronJobName = cronJobName;
	}
	
	public boolean isRepeating() {
		return repeating;
	}
	public void setRepeating(boolean repeating) {
		this.repeating = repeating;
	}
	
	public boolean isRepeatOn(DayOfWeek dayOfWeek) {
		// java.time numbers Monday=1..Sunday=7; the set holds Calendar numbers Sunday=1..Saturday=7.
		return repeatDaysOfWeek.contains(dayOfWeek.getValue() % 7 + 1);
	}
	
	public void setRepeatOn(int dayOfWeek, boolean isRepeat) {
		if (isRepeat){
			repeatDaysOfWeek.add(dayOfWeek);
		}
		else{
			repeatDaysOfWeek.remove(dayOfWeek);
		}
	}
	
	public void setRepeatOn(Set<Integer> repeatDaysOfWeek, boolean isRepeat) {
		if (repeatDaysOfWeek != null){
			for (int dayOfWeek: repeatDaysOfWeek){
				setRepeatOn(dayOfWeek, isRepeat);
			}
		}
	}
	
	public Calendar getScheduleDate() {
		return scheduleDate == null ? null : (Calendar) scheduleDate.clone();
	}
	
	/**
	 * @category SET DATE-TIME
	 * @param extDate
	 */
	public void setScheduleDate(Date extDate) {
		scheduleDate = DateTimeTools.calendar(extDate);
	}
	
	public Calendar getStartTime() {
		return startTime == null ? null : (Calendar) startTime.clone();
	}
	public void setStartTime(Date extTime) {
		startTime = DateTimeTools.calendar(extTime);
	}
	
	public T getSubject() {
		return subject;
	}
	public void setSubject(T subject) {
		this.subject = subject;
	}
	
	
	/**
	 * @category toString
	 * @return String
	 */
	@Override
	public String toString(){
		String display = "\r\n";
		
		display += StringTools.padRight(cronJobName, 15, ' ');
		
		display += "[" + CronJobManager.formatTime.format(startTime.getTime()) + "]";
		if (repeating){
			Set<DayOfWeek> repeatDowOut = new HashSet<>();
			for (int dow: repeatDaysOfWeek){
				// Converts Calendar numbering to java.time: Sunday 1 becomes 0, which wraps to 7
				// (SUNDAY); Monday 2 becomes 1 (MONDAY).
				if (--dow < 1){
					dow = 7;
				}
				repeatDowOut.add(DayOfWeek.of(dow));
			}
			display += repeatDowOut.toString();
		}
		else{
			display += "[" + CronJobManager.formatDate.format(scheduleDate.getTime()) + "]";
		}
		
		if (!available || nextTime == null){
			display += " OFF";
		}
		else{
			display += " Next:";
			display += "[" + CronJobManager.formatDate.format(nextTime) + "]";
			display += "[" + CronJobManager.formatTime.format(nextTime) + "]";
		}
		
		return display;
	}

}
