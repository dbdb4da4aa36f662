package welredex.message;

/**
 * Directions of a message through a connector, as the message information store keeps them:
 * 1 outgoing (sent to the external system), 2 incoming (received from it). The code passes the
 * numbers themselves.
 */
public interface MessageDirection
{
}
