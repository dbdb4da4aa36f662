package welredex.message.server;

/**
 * The tags of the server system messages that the admin sends to the server connector at
 * <serverId>\system: an "actions" element whose children name the actions (OpenConnector,
 * CloseConnector, PauseConnector, ResumeConnector), each holding the client's address as text
 * or in a "client" element. The code writes the tags themselves.
 */
public interface ServerActionTags
{
}
