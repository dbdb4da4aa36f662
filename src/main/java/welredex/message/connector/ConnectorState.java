package welredex.message.connector;

/**
 * Values of the client property welredex.connector.state.
 */
public interface ConnectorState {
    public static final int CONNECTOR_RUNNING = 1;
    public static final int CONNECTOR_NOT_RUNNING = 2;
    public static final int CONNECTOR_PAUSED = 3;
}
