package welredex.message.connector;

/**
 * Values of the connector property welredex.connector.startupType.
 */
public interface ConnectorStartupType {
    public static final int STARTUP_AUTOMATIC = 1;
    public static final int STARTUP_MANUAL = 2;
    public static final int STARTUP_DISABLED = 3;
}
