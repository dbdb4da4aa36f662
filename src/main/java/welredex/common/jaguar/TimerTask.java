package welredex.common.jaguar;

public abstract class TimerTask extends java.util.TimerTask {

    private final Object lock = new Object();
    
    private boolean cancelFlag;
    
    /**
     * Creates a new timer task.
     */
    protected TimerTask() { 
    }
    
    
    /**
     * Cancels this timer task so that it is no longer rescheduled.
     * 
     * @return true if the task had not been cancelled before this call,
     *         false if it was already cancelled.
     */
    public boolean cancel() {

        // The result reflects only this class's flag, which is set once, so every later call
        // returns false.
        super.cancel();
        boolean result;
        synchronized (lock) {
            result = !cancelFlag;
            cancelFlag = true;
        }
        return result;
    }
    
    
    /**
     * Returns true if the task has been cancelled
     * @return true if the task has been cancelled.
     */
    public boolean isCancelled() {

        // The flag is read under the same lock as cancel() so that pulse() on another thread sees
        // the update.
        synchronized (lock) {
            return cancelFlag;
        }
    }
    
}
