package welredex.message.rules;

import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Node of a parsed schedule.
 */
public class ScheduleNode extends Parser.Node
{
	/**
	 * Base of every parsed schedule.
	 */
	public static class Schedule extends ScheduleNode
	{
	}

	/**
	 * The rule always applies.
	 */
	public static class Always extends Schedule
	{
	}

	/**
	 * The rule never applies.
	 */
	public static class Never extends Schedule
	{
	}

	/**
	 * Comma separated schedules, each followed on its own.
	 */
	public static class Schedules extends Schedule
	{
		List scheds = new Vector();

		void add(Schedule s)
		{
			scheds.add(s);
		}
	}

	public static class SingleSchedule extends Schedule
	{
	}

	/**
	 * Schedule elements that apply together.
	 */
	public static class ScheduleElements extends SingleSchedule
	{
		List els = new Vector();

		void add(SingleSchedule s)
		{
			els.add(s);
		}
	}

	public static class Every extends SingleSchedule
	{
		long interval;
	}

	public static class EveryHours extends Every
	{
	}

	public static class EveryMinutes extends Every
	{
	}

	public static class EverySeconds extends Every
	{
	}

	public static class On extends SingleSchedule
	{
		int[] dateValues;
	}

	/**
	 * Days of the month, 0 meaning the last one.
	 */
	public static class OnDaysOfMonth extends On
	{
	}

	/**
	 * Days of the week as Calendar.DAY_OF_WEEK values.
	 */
	public static class OnDaysOfWeek extends On
	{
	}

	/**
	 * Daily window from startTime to endTime.
	 */
	public static class Between extends SingleSchedule
	{
		Date startTime;
		Date endTime;
	}

	public static class StartingDate extends SingleSchedule
	{
		Date date;
	}

	public static class StartingTime extends SingleSchedule
	{
		Date time;
	}
}
