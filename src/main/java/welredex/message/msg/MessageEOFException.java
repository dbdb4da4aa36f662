package welredex.message.msg;

/**
 * The end of a message body was reached while reading.
 */
public class MessageEOFException extends MessageException {

  public MessageEOFException(String reason) {
    super(reason);
  }
}
