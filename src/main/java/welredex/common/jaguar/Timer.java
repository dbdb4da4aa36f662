package welredex.common.jaguar;

import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Task scheduler that runs due tasks only when pulse() is called. This class
 * is not a complete implementation and cannot be used as a normal Timer
 * replacement.
 *
 */
public class Timer extends java.util.Timer {

    /**
     * Maps a due time in milliseconds (Long) to the head of a chain of ScheduledTask objects,
     * linked through next, that are all due at that time. Access is guarded by synchronizing on
     * this map.
     */
    private TreeMap scheduledTasks;

    public Timer() {
        scheduledTasks = new TreeMap();
    }

    public Timer(boolean isDaemon) {
        super(isDaemon);
        scheduledTasks = new TreeMap();
    }

    /**
     * This drops pending tasks and stops the parent's unused worker thread; the timer still
     * accepts new tasks afterwards, since pulse() runs them.
     */
    public void cancel() {

        super.cancel();
        // clean up all scheduled tasks.
        //
        synchronized (scheduledTasks) {
            scheduledTasks.clear();
        }
    }

    public void schedule(java.util.TimerTask task, long delay) {

        if (delay < 0) {
            throw new IllegalArgumentException("Negative delay.");
        }

        // schedule the task for its first execution.
        //
        sched(task, System.currentTimeMillis() + delay, 0);
    }

    /**
     * A date in the past is due on the next pulse(). A period of 0 marks a one-time task.
     */
    public void schedule(java.util.TimerTask task, Date date) {
        // schedule the task for its first execution.
        //
        sched(task, date.getTime(), 0);
    }

    public void schedule(java.util.TimerTask task, long delay, long period) {

        if (delay < 0) {
            throw new IllegalArgumentException("Negative delay.");
        }

        if (period <= 0) {
            throw new IllegalArgumentException("Non-positive period.");
        }

        // schedule the task for its first execution.
        //
        sched(task, System.currentTimeMillis() + delay, period);
    }

    public void schedule(java.util.TimerTask task, Date date, long period) {

        if (period <= 0) {
            throw new IllegalArgumentException("Non-positive period.");
        }

        // schedule the task for its first execution.
        //
        sched(task, date.getTime(), period);
    }

    public void scheduleAtFixedRate(java.util.TimerTask task, long delay, long period) {

        if (delay < 0) {
            throw new IllegalArgumentException("Negative delay.");
        }

        if (period <= 0) {
            throw new IllegalArgumentException("Non-positive period.");
        }

        // schedule the task for its first execution.
        //
        sched(task, System.currentTimeMillis() + delay, period);
    }

    public void scheduleAtFixedRate(java.util.TimerTask task, Date date, long period) {

        if (period <= 0) {
            throw new IllegalArgumentException("Non-positive period.");
        }

        // schedule the task for its first execution.
        //
        sched(task, date.getTime(), period);
    }

    
    private void addTask (ScheduledTask scheduledTask)
    {
        // add the first scheduled task to the queue.
        //
        Long timestamp = new Long(scheduledTask.time);
        ScheduledTask head = (ScheduledTask)scheduledTasks.get(timestamp);
        if (head != null) {
            scheduledTask.next = head.next;
            head.next = scheduledTask;
        }
        else {
            scheduledTasks.put(timestamp, scheduledTask);
        }
    }

    public void pulse() {

        synchronized(scheduledTasks) {
            Long now = new Long(System.currentTimeMillis());
            boolean reschedule;
            SortedMap sm;
            RuntimeException failure = null;

            // this is a simple high performance implementation which
            //    does not use the time an unnecessary number of times
            //
            sm = scheduledTasks.headMap(now);

            // cons: if one of the tasks takes a really long time to 
            //    complete, all tasks with an earlier timestamp will
            //    execute consecutively.
            //
            while(!sm.isEmpty()) {
                Long timestamp = (Long)sm.firstKey();
                // run all events that were scheduled at this time.
                ScheduledTask scheduledTask = (ScheduledTask)sm.remove(timestamp);
                while (scheduledTask != null) {
                    ScheduledTask next = scheduledTask.next;
                    // The task is unlinked before run() because re-adding it below overwrites
                    // next. The saved next holds the rest of this chain.
                    scheduledTask.next = null;
                    // The task runs while the lock is held, so other threads calling schedule() or
                    // cancel() wait until pulse() returns. A task may still schedule on this
                    // thread because the lock is reentrant.
                    // A task that throws does not stop the others or its own next run; the first
                    // failure is thrown once all due tasks have run.
                    try {
                        scheduledTask.task.run();
                    }
                    catch (RuntimeException e) {
                        if (failure == null)
                            failure = e;
                    }
                
                    // see which ones need to be rescheduled
                    //
                    reschedule = true;
                    // Only this package's TimerTask stops repeating once cancelled. Any other
                    // java.util.TimerTask with a period runs again each time it falls due.
                    if (scheduledTask.task instanceof welredex.common.jaguar.TimerTask) {
                        reschedule = !((welredex.common.jaguar.TimerTask)scheduledTask.task).isCancelled();
                    }
                    if (reschedule && scheduledTask.period > 0) {
                        // The new time is at least now plus a positive period, so the re-added key
                        // falls outside sm and the outer loop ends. The period counts from the end
                        // of the run, for scheduleAtFixedRate as well.
                        scheduledTask.time = System.currentTimeMillis() +
                            scheduledTask.period;

                        // add the recurring scheduled task back to the queue.
                        //
                        Long futuretimestamp = new Long(scheduledTask.time);
                        ScheduledTask head = (ScheduledTask)scheduledTasks.get(futuretimestamp);
                        if (head != null) {
                            scheduledTask.next = head.next;
                            head.next = scheduledTask;
                        }
                        else {
                            scheduledTasks.put(futuretimestamp, scheduledTask);
                        }
                    }
                    scheduledTask = next;
                }
            }
            if (failure != null)
                throw failure;
        }

    }

    protected void sched(java.util.TimerTask task, long time, long period) {
        ScheduledTask newTask = new ScheduledTask(task, time, period);

        // add the first scheduled task to the queue.
        //
        synchronized (scheduledTasks) {
            Long timestamp = new Long(newTask.time);
            ScheduledTask head = (ScheduledTask)scheduledTasks.get(timestamp);
            // A new task is linked right after the head, so tasks A, B and C added for the same
            // time run as A, C, B.
            if (head != null) {
                newTask.next = head.next;
                head.next = newTask;
            }
            else {
                scheduledTasks.put(timestamp, newTask);
            }
        }
    }

    class ScheduledTask {

        java.util.TimerTask task;
        long time;
        long period;
        ScheduledTask next;

        ScheduledTask(java.util.TimerTask task, long time, long period) {
            this.task = task;
            this.time = time;
            this.period = period;
            this.next = null;

        }
    };
}
