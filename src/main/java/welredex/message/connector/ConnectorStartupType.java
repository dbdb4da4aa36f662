package welredex.message.connector;

/**
 * Values of the connector property welredex.connector.startupType, which the code writes as
 * literals: 1 automatic (opened when the server starts), 2 manual, 3 disabled.
 */
public interface ConnectorStartupType {
}
