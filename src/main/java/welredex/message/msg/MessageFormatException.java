package welredex.message.msg;

/**
 * A property or a body value that cannot be converted to the type asked for.
 */
public class MessageFormatException extends MessageException {

  public MessageFormatException(String reason) {
    super(reason);
  }
}
