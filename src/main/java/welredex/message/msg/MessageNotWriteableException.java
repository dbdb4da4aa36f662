package welredex.message.msg;

/**
 * The body of a read-only message was written.
 */
public class MessageNotWriteableException extends MessageException {

  public MessageNotWriteableException(String reason) {
    super(reason);
  }
}
