/*
 * Turns a parsed schedule tree into runs on a daemon java.util.Timer. The schedule method walks
 * the tree through overloads chosen by node type. Each group of schedule elements is reduced to a
 * start time, optional days of month or week, an optional repeat interval in milliseconds and an
 * optional daily time window. One SchedulerTimerTask per chosen day, or a single one, is then put
 * on the timer. After each run a task computes its next time with the static nextTime functions
 * from its own planned execution time and puts a fresh copy of itself on the same timer, while the
 * caller's set holds each instance from creation until it runs.
 */
package welredex.message.rules;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The scheduler, built on top of java.util.Timer.
 * <p>
 *
 */

public class SchedulerTimer extends Timer implements Scheduler {
  
  /**
   * Create a new SchedulerTimer and set the timer to be a daemon timer.
   * <p>
   */
  public SchedulerTimer() {
    // A daemon timer thread does not keep the JVM running once the other threads have ended.
    super(true);
  }
  
  /**
   * Add a task to the scheduler
   * <p>
   * @param task the task to execute
   * @param schedule the parsed schedule
   * @param tasks the set that receives the scheduled tasks
   */
  public void schedule(TimerTask task, ScheduleNode schedule, Set tasks) {
    scheduleTask(task, schedule, tasks);
  }
  
  /**
   * Java picks an overload by the static type, so each branch must cast the node; a call without
   * the cast would land back here and recurse without end. Nodes of any other type are rejected
   * with their class name as the message.
   */
  protected void scheduleTask(TimerTask task, ScheduleNode schedule, Set tasks) {
    if (schedule instanceof ScheduleNode.Schedules) {
      scheduleTask(task, (ScheduleNode.Schedules)schedule, tasks);
    } else if (schedule instanceof ScheduleNode.Never) {
      scheduleTask(task, (ScheduleNode.Never)schedule, tasks);
    } else if (schedule instanceof ScheduleNode.Always) {
      scheduleTask(task, (ScheduleNode.Always)schedule, tasks);
    } else if (schedule instanceof ScheduleNode.ScheduleElements) {
      scheduleTask(task, (ScheduleNode.ScheduleElements)schedule, tasks);
    } else {
      throw new IllegalArgumentException(schedule.getClass().getName());
    }
  }
  
  protected void scheduleTask(TimerTask task, ScheduleNode.Schedules schedule, Set tasks) {
    // Each child schedule is placed independently, so one task may get several timer entries; a
    // nested list is walked recursively.
    for (Iterator it = schedule.scheds.iterator(); it.hasNext();) {
      scheduleTask(task, (ScheduleNode) it.next(), tasks);
    }
  }
  
  /**
   * A never schedule places nothing and adds nothing to the set.
   */
  protected void scheduleTask(TimerTask task, ScheduleNode.Never schedule, Set tasks) {
  }
  
  /**
   * An always schedule cannot be placed here and throws an IllegalArgumentException without a
   * message.
   */
  protected void scheduleTask(TimerTask task, ScheduleNode.Always schedule, Set tasks) {
    throw new IllegalArgumentException();
  }
  
  protected void scheduleTask(TimerTask task, ScheduleNode.ScheduleElements schedule, Set tasks) {
    // -1 marks that no interval was given; nulls mark absent dates, times and day lists.
    long every = -1;
    Date startingTime = null, endTime = null;
    Date on = null;
    int[] onDaysOfWeek = null;
    int[] onDaysOfMonth = null;
    // Elements are read in order, and a later element of the same kind overwrites an earlier one.
    // A between element sets both start and end time, overwriting any starting time read before
    // it. Element kinds not tested here are ignored.
    for (Iterator elit = schedule.els.iterator(); elit.hasNext(); ) {
      ScheduleNode.SingleSchedule ss = (ScheduleNode.SingleSchedule) elit.next();
      if (ss instanceof ScheduleNode.EveryHours) {
	// Interval converted to milliseconds, e.g. every 2 hours gives 2 * 3600000 = 7200000.
	every = ((ScheduleNode.Every) ss).interval * 1000 * 60 * 60;
      } else if (ss instanceof ScheduleNode.EveryMinutes) {
	every = ((ScheduleNode.Every) ss).interval * 1000 * 60;
      } else if (ss instanceof ScheduleNode.EverySeconds) {
	every = ((ScheduleNode.Every) ss).interval * 1000;
      } else if (ss instanceof ScheduleNode.OnDaysOfWeek) {
	onDaysOfWeek = ((ScheduleNode.On) ss).dateValues;
      } else if (ss instanceof ScheduleNode.OnDaysOfMonth) {
	onDaysOfMonth = ((ScheduleNode.On) ss).dateValues;
      } else if (ss instanceof ScheduleNode.StartingTime) {
	startingTime = ((ScheduleNode.StartingTime) ss).time;
      } else if (ss instanceof ScheduleNode.StartingDate) {
	on = ((ScheduleNode.StartingDate) ss).date;
      } else if (ss instanceof ScheduleNode.Between) {
	startingTime = ((ScheduleNode.Between) ss).startTime;
	endTime = ((ScheduleNode.Between) ss).endTime;
      }
    }
    // Both branches give the same result as determineStart(on, startingTime): the start date with
    // the start time's clock fields, the date alone, or, with no date, the next occurrence of the
    // time (now if neither is given).
    Date start = on != null ?
      (startingTime != null ? determineStart(on, startingTime) : on) :
      determineStart(on, startingTime);
    // Only the hour, minute and second of these calendars are read later; all timer tasks made
    // here, and their follow-up copies, share these calendar objects.
    Calendar startingTimeC = null, endTimeC = null;
    if (startingTime != null) {
      startingTimeC = new GregorianCalendar();
      startingTimeC.setTime(startingTime);
    }
    if (endTime != null) {
      endTimeC = new GregorianCalendar();
      endTimeC.setTime(endTime);
    }
    
    // Days of month take precedence: when present, days of week are ignored, and an interval only
    // repeats within each chosen day. Each day gets its own timer task and its own first time.
    if (onDaysOfMonth != null && onDaysOfMonth.length > 0) {
      for (int i = 0; i < onDaysOfMonth.length; ++i) {
	// With an interval, a start on the chosen day whose next step stays inside the window gives
	// start plus one interval as the first run; otherwise the first run is the next matching day
	// at the starting time.
	Date firstTime = every != -1 ?
	  nextTimeDayOfMonth(start, onDaysOfMonth[i], startingTimeC, endTimeC, every) :
	  nextTimeDayOfMonth(start,
			     onDaysOfMonth[i], startingTimeC);
	schedule(new SchedulerTimerTask(this, task,
					onDaysOfMonth[i], -1, startingTimeC, endTimeC,
					every, tasks),
		 firstTime);
      }
    } else if (onDaysOfWeek != null && onDaysOfWeek.length > 0) {
      for (int i = 0; i < onDaysOfWeek.length; ++i) {
	Date firstTime = every != -1 ?
	  nextTimeDayOfWeek(start, onDaysOfWeek[i], startingTimeC, endTimeC, every) :
	  nextTimeDayOfWeek(start, onDaysOfWeek[i], startingTimeC);
	schedule(new SchedulerTimerTask(this, task,
					-1, onDaysOfWeek[i], startingTimeC, endTimeC,
					every, tasks),
		 firstTime);
      }
    } else if (every != -1) {
      // The first run is one interval after start, e.g. start 09:00 every 15 minutes gives 09:15,
      // unless that passes the end time.
      Date firstTime = nextTime(start, startingTimeC, endTimeC, every);
      schedule(new SchedulerTimerTask(this, task,
				      -1, -1, startingTimeC, endTimeC,
				      every, tasks),
	       firstTime);
    } else {
      // No repetition: the task runs once at the start date, through a timer task of its own,
      // since another schedule of the list may run the same task.
      schedule(new SchedulerTimerTask(this, task,
				      -1, -1, null, null,
				      -1, tasks),
	       start);
    }
  }
  
  private Date determineStart(Date date, Date time) {
    if (date == null) {
      if (time == null) {
	return new Date();
      } else {
        // The start date is determined by the start time:
        // today at that time, or tomorrow if it has already passed.
        Calendar NewTimeC = new GregorianCalendar();
        Calendar OldTimeC = new GregorianCalendar();
        OldTimeC.setTime(time);
        NewTimeC.set(Calendar.HOUR_OF_DAY, OldTimeC.get(Calendar.HOUR_OF_DAY));
        NewTimeC.set(Calendar.MINUTE, OldTimeC.get(Calendar.MINUTE));
        NewTimeC.set(Calendar.SECOND, OldTimeC.get(Calendar.SECOND));
        if (NewTimeC.getTimeInMillis() < System.currentTimeMillis()) {
          NewTimeC.add(Calendar.DAY_OF_MONTH, 1);
        }
        return NewTimeC.getTime();
      }
    } else if (time != null) {
      // Takes the calendar day of date and the hour, minute and second of time; the milliseconds
      // of date stay as they are.
      Calendar newTimeC = new GregorianCalendar();
      newTimeC.setTime(time);
      Calendar oldTimeC = new GregorianCalendar();
      oldTimeC.setTime(date);
      oldTimeC.set(Calendar.HOUR_OF_DAY, newTimeC.get(Calendar.HOUR_OF_DAY));
      oldTimeC.set(Calendar.MINUTE, newTimeC.get(Calendar.MINUTE));
      oldTimeC.set(Calendar.SECOND, newTimeC.get(Calendar.SECOND));
      return oldTimeC.getTime();
    } else {
      return date;
    }
  }
  
  /**
   * Returns lastTime plus the interval while that stays on or before the end time on lastTime's
   * day. Past it, the result is the next day at the starting time, or null when there is no
   * starting time, which ends the repetition. Example: every 30 minutes, window 09:00 to 17:00:
   * from 16:30 the result is 17:00, from 16:45 it is 09:00 the next day.
   */
  static final Date nextTime(Date lastTime, Calendar startingTime, Calendar endTime, long every) {
    if (every == -1) {
      throw new IllegalArgumentException();
    }
    // Without an end time there is no daily window and the interval repeats without end.
    if (endTime == null) {
      return new Date(lastTime.getTime() + every);
    }
    Calendar lastTimeC = new GregorianCalendar();
    lastTimeC.setTime(lastTime);
    Calendar endThreshold = (Calendar) lastTimeC.clone();
    endThreshold.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
    endThreshold.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
    endThreshold.set(Calendar.SECOND, endTime.get(Calendar.SECOND));
    if (lastTime.getTime() + every <= endThreshold.getTimeInMillis()) {
      return new Date(lastTime.getTime() + every);
    } else {
      if (startingTime == null) {
	return null;
      }
      Calendar resultC = (Calendar) lastTimeC.clone();
      resultC.set(Calendar.HOUR_OF_DAY, startingTime.get(Calendar.HOUR_OF_DAY));
      resultC.set(Calendar.MINUTE, startingTime.get(Calendar.MINUTE));
      resultC.set(Calendar.SECOND, startingTime.get(Calendar.SECOND));
      resultC.add(Calendar.DAY_OF_MONTH, 1);
      return resultC.getTime();
    }
  }
  
  /**
   * Next run on a given day of month at the starting time, or at midnight without one. Day 0
   * stands for the last day of each month, and -1 is refused.
   */
  static final Date nextTimeDayOfMonth(Date lastTime, int dayOfMonth, Calendar startingTime) {
    if (dayOfMonth == -1) {
      throw new IllegalArgumentException();
    }
    
    Calendar lastTimeC = new GregorianCalendar();
    lastTimeC.setTime(lastTime);
    
    int localDay = dayOfMonth;
    if (localDay == 0) {
      localDay = lastTimeC.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    int lastDayOfMonth = lastTimeC.get(Calendar.DAY_OF_MONTH);
    Calendar startThreshold = (Calendar) lastTimeC.clone();
    if (startingTime == null) {
      zeroTimePart(startThreshold);
    } else {
      setTimePart(startThreshold, startingTime);
    }
    if (lastDayOfMonth == localDay && lastTime.getTime() <= startThreshold.getTimeInMillis()) {
      return new Date(lastTime.getTime() + 1000);
    } else if (lastDayOfMonth < localDay && localDay <= lastTimeC.getActualMaximum(Calendar.DAY_OF_MONTH)) {
      // Later in the same month, and the month has that day: e.g. day 0 from 10 February 2021
      // gives 28 February at the threshold time.
      startThreshold.set(Calendar.DAY_OF_MONTH, localDay);
      return startThreshold.getTime();
    } else {
      // Adding a month clamps the day, e.g. 31 January becomes 28 February. For day 31 that month
      // is too short, so one more month gives March, and setting the day yields 31 March.
      startThreshold.add(Calendar.MONTH, 1);
      // A month without that day is passed over; no two months in a row lack one of days 29 to 31.
      if (dayOfMonth != 0 && startThreshold.getActualMaximum(Calendar.DAY_OF_MONTH) < localDay) {
	startThreshold.add(Calendar.MONTH, 1);
      }
      if (dayOfMonth == 0) {
	localDay = startThreshold.getActualMaximum(Calendar.DAY_OF_MONTH);
      }
      startThreshold.set(Calendar.DAY_OF_MONTH, localDay);
      return startThreshold.getTime();
    }
  }
  
  /**
   * Interval variant: on the chosen day the runs step by the interval until the end time, or until
   * the next midnight when there is none. After that it moves to the next chosen day at the start
   * threshold, found as in the variant without an interval.
   */
  static final Date nextTimeDayOfMonth(Date lastTime, int dayOfMonth, Calendar startingTime, Calendar endTime, long every) {
    if (every == -1) {
      throw new IllegalArgumentException();
    }
    if (dayOfMonth == -1) {
      throw new IllegalArgumentException();
    }
    
    Calendar lastTimeC = new GregorianCalendar();
    lastTimeC.setTime(lastTime);
    
    int localDay = dayOfMonth;
    if (localDay == 0) {
      localDay = lastTimeC.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    int lastDayOfMonth = lastTimeC.get(Calendar.DAY_OF_MONTH);
    Calendar endThreshold = null;
    if (endTime != null) {
      endThreshold = (Calendar) lastTimeC.clone();
      setTimePart(endThreshold, endTime);
    } else {
      endThreshold = (Calendar) lastTimeC.clone();
      endThreshold.add(Calendar.DAY_OF_MONTH, 1);
      zeroTimePart(endThreshold);
    }
    Calendar startThreshold = (Calendar) lastTimeC.clone();
    if (startingTime == null) {
      zeroTimePart(startThreshold);
    } else {
      setTimePart(startThreshold, startingTime);
    }
    // The step is kept only if it does not pass the end threshold, e.g. every hour with end 18:00:
    // 17:00 gives 18:00, while 18:00 moves on to the next matching day.
    if (lastDayOfMonth == localDay && lastTime.getTime() + every <= endThreshold.getTimeInMillis()) {
      return new Date(lastTime.getTime() + every);
    } else if (lastDayOfMonth < localDay && localDay <= lastTimeC.getActualMaximum(Calendar.DAY_OF_MONTH)) {
      startThreshold.set(Calendar.DAY_OF_MONTH, localDay);
      return startThreshold.getTime();
    } else {
      startThreshold.add(Calendar.MONTH, 1);
      // A month without that day is passed over; no two months in a row lack one of days 29 to 31.
      if (dayOfMonth != 0 && startThreshold.getActualMaximum(Calendar.DAY_OF_MONTH) < localDay) {
	startThreshold.add(Calendar.MONTH, 1);
      }
      if (dayOfMonth == 0) {
	localDay = startThreshold.getActualMaximum(Calendar.DAY_OF_MONTH);
      }
      startThreshold.set(Calendar.DAY_OF_MONTH, localDay);
      return startThreshold.getTime();
    }
  }
  
  /**
   * Days of week use Calendar's numbering, Sunday 1 to Saturday 7.
   */
  static final Date nextTimeDayOfWeek(Date lastTime, int dayOfWeek, Calendar startingTime) {
    if (dayOfWeek == -1) {
      throw new IllegalArgumentException();
    }
    
    Calendar lastTimeC = new GregorianCalendar();
    lastTimeC.setTime(lastTime);
    
    int lastDayOfWeek = lastTimeC.get(Calendar.DAY_OF_WEEK);
    Calendar startThreshold = (Calendar) lastTimeC.clone();
    if (startingTime == null) {
      zeroTimePart(startThreshold);
    } else {
      setTimePart(startThreshold, startingTime);
    }
    if (lastDayOfWeek == dayOfWeek && lastTime.getTime() <= startThreshold.getTimeInMillis()) {
      return new Date(lastTime.getTime() + 1000);
    } else if (lastDayOfWeek < dayOfWeek) {
      startThreshold.add(Calendar.DAY_OF_MONTH, dayOfWeek - lastDayOfWeek);
      return startThreshold.getTime();
    } else {
      // The same day or an earlier weekday number wraps into the next week, e.g. from Friday (6)
      // to Monday (2) adds 7 - (6 - 2) = 3 days; from Friday to Friday it adds 7.
      startThreshold.add(Calendar.DAY_OF_MONTH, 7 - (lastDayOfWeek - dayOfWeek));
      return startThreshold.getTime();
    }
  }
  
  /**
   * Interval variant: repeats on the chosen weekday until the end time or the next midnight, then
   * moves to the next such weekday at the start threshold as above.
   */
  static final Date nextTimeDayOfWeek(Date lastTime, int dayOfWeek, Calendar startingTime, Calendar endTime, long every) {
    if (dayOfWeek == -1) {
      throw new IllegalArgumentException();
    }
    if (every == -1) {
      throw new IllegalArgumentException();
    }
    
    Calendar lastTimeC = new GregorianCalendar();
    lastTimeC.setTime(lastTime);
    
    int lastDayOfWeek = lastTimeC.get(Calendar.DAY_OF_WEEK);
    Calendar endThreshold = null;
    if (endTime != null) {
      endThreshold = (Calendar) lastTimeC.clone();
      setTimePart(endThreshold, endTime);
    } else {
      endThreshold = (Calendar) lastTimeC.clone();
      endThreshold.add(Calendar.DAY_OF_MONTH, 1);
      zeroTimePart(endThreshold);
    }
    Calendar startThreshold = (Calendar) lastTimeC.clone();
    if (startingTime == null) {
      zeroTimePart(startThreshold);
    } else {
      setTimePart(startThreshold, startingTime);
    }
    if (lastDayOfWeek == dayOfWeek && lastTime.getTime() + every <= endThreshold.getTimeInMillis()) {
      return new Date(lastTime.getTime() + every);
    } else if (lastDayOfWeek < dayOfWeek) {
      startThreshold.add(Calendar.DAY_OF_MONTH, dayOfWeek - lastDayOfWeek);
      return startThreshold.getTime();
    } else {
      startThreshold.add(Calendar.DAY_OF_MONTH, 7 - (lastDayOfWeek - dayOfWeek));
      return startThreshold.getTime();
    }
  }
  
  /**
   * Milliseconds are left unchanged, so thresholds keep the milliseconds of the time they were
   * cloned from.
   */
  private static void zeroTimePart(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
  }
  
  private static void setTimePart(Calendar dest, Calendar source) {
    dest.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
    dest.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
    dest.set(Calendar.SECOND, source.get(Calendar.SECOND));
  }
  
  /**
   * One pending run of a user task. The day, window and interval settings travel with it so that
   * each run can plan the next.
   */
  static class SchedulerTimerTask extends TimerTask {
    
    SchedulerTimerTask(Timer timer, TimerTask task,
		       int dayOfMonth, int dayOfWeek, Calendar startingTime,
		       Calendar endTime, long every, Set tasks) {
      this.timer = timer;
      this.task = task;
      this.dayOfMonth = dayOfMonth;
      this.dayOfWeek = dayOfWeek;
      this.startingTime = startingTime;
      this.endTime = endTime;
      this.every = every;
      this.tasks = tasks;
      
      // Registering in the constructor puts each instance in the set from creation until it runs,
      // including the follow-up copies made in run.
      tasks.add(this);
    }
    
    public void run() {
      // If the task throws, the removal and the next scheduling below are skipped.
      task.run();
      tasks.remove(this);
      
      Date nextTime = null;
      // Settings are checked in the order scheduleTask chose them: day of month, then day of week,
      // then interval.
      if (dayOfMonth != -1) {
	if (every != -1) {
	  // The next time is computed from the planned execution time, not the clock, so a late run
	  // does not shift later runs.
	  nextTime = nextTimeDayOfMonth(new Date(scheduledExecutionTime()),
					dayOfMonth, startingTime,
					endTime, every);
	} else {
	  nextTime = nextTimeDayOfMonth(new Date(scheduledExecutionTime()),
					dayOfMonth, startingTime);
	}
      } else if (dayOfWeek != -1) {
	if (every != -1) {
	  nextTime = nextTimeDayOfWeek(new Date(scheduledExecutionTime()),
				       dayOfWeek, startingTime,
				       endTime, every);
	} else {
	  nextTime = nextTimeDayOfWeek(new Date(scheduledExecutionTime()),
				       dayOfWeek, startingTime);
	}
      } else if (every != -1) {
	nextTime = nextTime(new Date(scheduledExecutionTime()),
			    startingTime, endTime, every);
      }
      // A null next time (also that of a task that runs once) ends the repetition, and no new
      // instance is added to tasks.
      if (nextTime == null) {
	return;
      }
      // A new instance is needed because java.util.Timer refuses a TimerTask that has already been
      // scheduled.
      timer.schedule(new SchedulerTimerTask(timer, task, dayOfMonth, dayOfWeek, startingTime,
					    endTime, every, tasks),
		     nextTime);
    }
    
    private Timer timer;
    private TimerTask task;
    /**
     * -1 when unused; 0 on dayOfMonth means the last day of the month.
     */
    private int dayOfMonth;
    private int dayOfWeek;
    private Calendar startingTime;
    private Calendar endTime;
    /**
     * Interval in milliseconds, or -1 for none.
     */
    private long every;
    private Set tasks;
  }
  
}
