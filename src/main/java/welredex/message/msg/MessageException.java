package welredex.message.msg;

import welredex.message.qa.QAMessageException;

/**
 * A failure in a message: its body, a property or a destination.
 */
public class MessageException extends QAMessageException {

  public MessageException(String reason) {
    super(reason);
  }
}
