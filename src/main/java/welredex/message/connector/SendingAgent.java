package welredex.message.connector;

import welredex.message.StatusResult;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;

/**
 * Hands a message from the server on to the native system.
 */
public interface SendingAgent extends Agent {

    /**
     * @return The message's info, with its native id and the status of the send.
     */
    public MessageInfo send(QAMessage pMsg) throws QAMessageException, StatusResult, GatewayException;

}
