package welredex.message.msg;

/**
 * A topic that lives until it is deleted.
 */
public interface TemporaryTopic extends Topic {

  public void delete() throws MessageException;
}
