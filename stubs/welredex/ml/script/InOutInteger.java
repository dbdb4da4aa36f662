package welredex.ml.script;

/**
 * Stand-in for the host synchronization server's in-out integer parameter of a
 * synchronization script: the host passes a value in and reads it back.
 */
public class InOutInteger
{
    private int value;

    public InOutInteger(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
