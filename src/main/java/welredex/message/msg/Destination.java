package welredex.message.msg;

/**
 * Where a message is sent to or replied to: a Queue or a Topic.
 */
public interface Destination {
}
