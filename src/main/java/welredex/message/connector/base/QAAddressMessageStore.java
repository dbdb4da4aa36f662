package welredex.message.connector.base;

import welredex.common.Logger;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.MessageStore;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qarepository.QANonTransactionalManagerRepository;

import java.util.Properties;

/**
 * Puts each <code>QAMessage</code> added to this store into the
 * message repository at the QA address given in the constructor.
 */

public class QAAddressMessageStore
    implements MessageStore {

    
    /**
     * Visible to subclasses.
     */
    protected QANonTransactionalManagerRepository msgRepos;

    // Destination address of the messages.
    private QAAddress addr;

    /** log */
    private Logger logger;


    public QAAddressMessageStore(GatewayComponentFactory gwFactory,
                                 Properties props, QAAddress addr)
        throws GatewayInitializationException {
        msgRepos = gwFactory.createMessageRepository();
        logger = gwFactory.createLogger();
        this.addr = addr;
    }

    /**
     * Takes a <code>QAMessage</code> and puts it to the store's address.
     * Errors are logged.
     *
     * @param msg the message to send
     */
    public void add(QAMessage msg)  {
        try {
            // Failures are logged and not rethrown, so the caller is not told the message was not
            // put.
            msgRepos.putMessage(addr.toString(), msg);
        } catch (QAMessageException e) {
            logger.error(e);
        }
    }


    /**
     * Nothing is released.
     */
    public void close() {}

}
