package welredex.message.repository;

/**
 * The states of a message, as the status column of the delivery rows holds them: 1 pending,
 * 10 receiving, 30 expired, 40 cancelled, 50 unreceivable, 60 received. The code uses the
 * numbers themselves; the names PENDING, RECEIVED, ... are the texts of MessageResources.Keys,
 * which the classes implementing this interface implement too.
 */
public interface MessageState
{
}
