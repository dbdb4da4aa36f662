package welredex.message.msg;

/**
 * A destination read by all its subscribers.
 */
public interface Topic extends Destination {

  public String getTopicName() throws MessageException;
}
