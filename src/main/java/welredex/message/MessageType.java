package welredex.message;

/**
 * Message types, as the message property ias_MessageType carries them: 0 (or no property) a
 * regular message, 1 a status query, 2 a status report, 9 a message the outbound store ignores.
 * The code compares the numbers themselves.
 */
public interface MessageType
{
}
