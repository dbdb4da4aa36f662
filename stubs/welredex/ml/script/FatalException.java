package welredex.ml.script;

import java.sql.SQLException;

/**
 * Stand-in for the host synchronization server's exception for a connection that could not be
 * made.
 */
public class FatalException extends SQLException
{
    public FatalException(String message)
    {
        super(message);
    }
}
