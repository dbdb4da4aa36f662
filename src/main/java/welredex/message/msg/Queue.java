package welredex.message.msg;

/**
 * A destination read by one receiver.
 */
public interface Queue extends Destination {

  public String getQueueName() throws MessageException;
}
