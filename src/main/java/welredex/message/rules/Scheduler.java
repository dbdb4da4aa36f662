package welredex.message.rules;

import java.util.Set;
import java.util.TimerTask;

/**
 * Runs tasks on parsed schedules.
 */
public interface Scheduler
{
	/**
	 * @param tasks receives the timer tasks that are waiting to run
	 */
	public void schedule(TimerTask task, ScheduleNode schedule, Set tasks);
}
