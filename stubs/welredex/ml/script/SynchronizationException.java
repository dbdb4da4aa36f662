package welredex.ml.script;

/**
 * Stand-in for the host synchronization server's exception that a synchronization script
 * throws to fail the synchronization.
 */
public class SynchronizationException extends Exception
{
    public SynchronizationException(String message)
    {
        super(message);
    }
}
