/*
 * Wraps the repository-backed queue manager with a choice between automatic and explicit
 * acknowledgement, fixed once in the constructor. Messages come from the superclass receive
 * methods. In automatic mode each non-null message is acknowledged in the repository before it is
 * returned; in explicit mode the caller must pass it to acknowledge. Registering a listener also
 * starts a separate thread that hands the same mode flag to the superclass listener loop.
 * Repository failures are rethrown as QAMessageException carrying the original message text.
 */
package welredex.message.qarepository;

import welredex.common.Logger;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.qa.AcknowledgementMode;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageListener;
import welredex.message.qa.QANonTransactionalManager;
import welredex.message.repository.MainMessageRepository;
import welredex.message.repository.MessageBeanRepositoryBean;
import welredex.message.repository.MessageRepository;
import welredex.message.repository.NonTransactedMessageRepositoryImpl;
import welredex.objrepos.ObjectRepositoryException;

import java.util.Properties;

import javax.sql.DataSource;

public class QANonTransactionalManagerRepository extends QAManagerRepository implements QANonTransactionalManager, AcknowledgementMode 

{
    // 0 = automatic acknowledgement, 1 = explicit acknowledgement
    private int ackMode = 0;

    public QANonTransactionalManagerRepository( MessageRepository r,
                                                Properties prop,
                                                Logger logger,
                                                boolean autoAck,
                                                GatewayComponentFactory factory,
                                                String user,
                                                String password) throws QAMessageException {

        super(r, prop, logger, factory, user, password);
        // autoAck true maps to 0 and false to 1, and no other value is ever stored, so the checks
        // below test only against these two.
        ackMode = autoAck ? 0 : 1;
    }

    public int getMode() throws QAMessageException {
        return ackMode;
    }

    public void setMessageListener(String queueName, QAMessageListener listener) throws QAMessageException {
        super.setMessageListener(queueName, listener);
        QAManagerRepository.ListenerThread runnable = new QAManagerRepository.ListenerThread(queueName, listener, ackMode == 0);
        // Each call starts one more thread, and it is started only after the superclass
        // registration has returned.
        new Thread(runnable).start();
    }

    public QAMessage getMessageTimeout(long timeout) throws QAMessageException {
        QAMessage msg = super.getMessageTimeout(timeout);
        // A null result skips acknowledgement. In explicit mode the message is returned
        // unacknowledged and must later be passed to acknowledge.
        if (msg != null && ackMode == 0) {
            try {
                repos.acknowledge(msg.getMessageID());
            }
            catch(ObjectRepositoryException ore) {
                throw new QAMessageException(ore.getMessage());
            }
        }
        return msg;
    }

    public QAMessage getMessageNoWait() throws QAMessageException {
        QAMessage msg = super.getMessageNoWait();
        if (msg != null && ackMode == 0) {
            try {
                repos.acknowledge(msg.getMessageID());
            }
            catch(ObjectRepositoryException ore) {
                throw new QAMessageException(ore.getMessage());
            }
        }
        return msg;
    }

    public void acknowledge(QAMessage msg) throws QAMessageException {
        if (ackMode != 1)
            return; // noop unless in explicit acknowledgement mode
        
        // checkOpen and the repository acknowledgement run as one step under the shared lock; the
        // receive methods above acknowledge without taking this lock.
        synchronized (lock) {
            checkOpen();
            try {
                repos.acknowledge(msg.getMessageID());
            }
            catch(ObjectRepositoryException ore) {
                throw new QAMessageException(ore.getMessage());
            }
        }
    }

    /**
     * Builds and initializes a main message repository over the data source, then wraps it in a
     * non-transacted repository with the same data source, properties and logger. An
     * initialization failure becomes a QAMessageException.
     */
    private static MessageRepository createMessageRepository(DataSource ds, Properties prop, Logger logger) 
        throws QAMessageException 
    {    
        try {
            MessageBeanRepositoryBean mainRepo = new MainMessageRepository();
            mainRepo.initialize(ds,prop,logger);
            return new NonTransactedMessageRepositoryImpl(ds,
                                                          prop,
                                                          logger, 
                                                          mainRepo, 
                                                          false);        }
        catch(ObjectRepositoryException e) {
            throw new QAMessageException(e.getMessage());
        }
    }

}
