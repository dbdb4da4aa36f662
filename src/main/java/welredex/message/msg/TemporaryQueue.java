package welredex.message.msg;

/**
 * A queue that lives until it is deleted.
 */
public interface TemporaryQueue extends Queue {

  public void delete() throws MessageException;
}
