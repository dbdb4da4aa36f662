package welredex.message.connector;

import welredex.message.StatusResult;
import welredex.message.qa.QAMessageException;

/**
 * Asks the native system for the current status of a message it was sent.
 */
public interface StatusAgent extends Agent {

    public StatusResult getResult(StatusRequest pRequest) throws GatewayException, QAMessageException;

}
