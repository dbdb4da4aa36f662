package welredex.message.msg;

/**
 * The body of a message being written was read.
 */
public class MessageNotReadableException extends MessageException {

  public MessageNotReadableException(String reason) {
    super(reason);
  }
}
