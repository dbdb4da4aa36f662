package welredex.ml.script;

/**
 * Stand-in for the host synchronization server's shutdown callback: called once when the
 * host stops.
 */
public interface ShutdownListener
{
    void shutdownPerformed(ServerContext context);
}
