package welredex.message.connector.base;

import welredex.common.ExecutionEnvironment;
import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.connector.OutboundGateway;
import welredex.message.connector.OutboundMessageStore;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qarepository.QANonTransactionalManagerRepository;

import java.util.Properties;

/**
 * Simple outbound gateway.  Polls the message repository and hands
 * each message to the outbound message store.
 */
public class OutboundGatewayImpl
    implements OutboundGateway,
               Runnable,
               GatewayParameterNames,
               MessageResources.Keys {

    private GatewayComponentFactory gwFactory;


    /** QA address of the gateway queue. */
    private String queueName;

    private OutboundMessageStore outboundStore;

    /** Message repository getting messages from. */
    private QANonTransactionalManagerRepository msgRepos;

    /** Execution Environment */
    private ExecutionEnvironment env;


    /** Outbound processing has stopped. */
    private boolean stopped;

    /** Outbound processing has ceased. */
    private boolean closed;

    /** Log. */
    private Logger logger;

    /** Frequency with which to poll when there is no work to do in milliseconds. */
    private int backgroundPollingInterval;

    /** Current seconds to backoff before retrying */
    private int backoff;


    /**
     * Throws IllegalStateException when welredex.connector.address is absent and
     * GatewayInitializationException when the polling frequency is not an integer. The gateway is
     * left stopped until start() is called.
     */
    public void initialize(GatewayComponentFactory gwFactory, Properties props)
        throws GatewayInitializationException {

        this.gwFactory = gwFactory;

        queueName = props.getProperty(ENV_QUEUE);

        if (queueName == null)
            throw new IllegalStateException("Gateway queue not specified");

        // Message repository for outbound messages.
        msgRepos = gwFactory.createMessageRepository();
        env = gwFactory.getEnvironment();

        outboundStore = gwFactory.createOutboundMessageStore();
        logger = gwFactory.createLogger();
        // run() only waits while stopped, so no message is fetched before start().
        stopped = true;

        try {
            // Milliseconds; defaults to 60000 (one minute) when the property is absent.
            backgroundPollingInterval = Integer.parseInt(props.getProperty(POLLING_INTERVAL, POLLING_INTERVAL_DEFAULT));
        }
        catch (NumberFormatException e) {
            throw new GatewayInitializationException
                (MessageResources.Keys.INVALID_PROPERTY_VALUE.toLocalizable
                 (POLLING_INTERVAL, props.getProperty(POLLING_INTERVAL, POLLING_INTERVAL_DEFAULT)));
        }
    }



    /** Outbound processing will commence. */
    public synchronized void start() {
        stopped = false;
        this.notifyAll();
    }

    /** Outbound processing will halt. */
    public synchronized void stop() {
        stopped = true;
        this.notifyAll();
    }

    /** Outbound processing has shutdown. */
    public synchronized void close() {
        closed = true;
        this.notifyAll();
    }

    
    /**
     * Exits only when closed is seen at the top of the loop. Each fetch/store/acknowledge step
     * holds the monitor, so start(), stop(), close() and notifySender() block until that step ends
     * or the thread waits.
     */
    public void run() {
        try {

            QAMessage msg = null;
            backoff = 1;

            while (!closed) {
 
                synchronized(this) {
                    if (stopped) {
                        // wait() releases the monitor, so start(), close() or notifySender() can
                        // cut the wait short.
                        backgroundPollWait();
                        continue;
                    }

                    long startTime = System.currentTimeMillis();

                    try {
                        // Get the next message available without blocking.
                        // A QAMessageException here means the repository
                        // could not be read.
                        if ((msg = msgRepos.getMessageNoWait()) != null) {
                            // Acknowledged only after the store has taken the message.
                            outboundStore.add(msg);
                            // Acknowledge the get() once the message is stored.
                            try {
                                msgRepos.acknowledge(msg);
                                // A successful acknowledge resets the error wait to one second.
                                backoff=1;

                            }
                            catch (QAMessageException e) {
                                logger.error(PROBLEM_PROCESSING_OUTBOUND_MESSAGE.toString
                                             (e.getMessage()), e);

                                backoff();

                            }
                        }
                        else {
                            // Nothing to send; wait for the next poll and
                            // restart the loop without yielding.
                            backgroundPollWait();
                            // Skips Thread.yield() and goes straight back to re-check closed and
                            // stopped.
                            continue;
                        }
                    }
                    catch (QAMessageException e) {
                        logger.error(PROBLEM_PROCESSING_OUTBOUND_MESSAGE.toString
                                     (e.getMessage()), e);
                        backoff();
                    }
                    catch (OutOfMemoryError e) {
                        // Back off so that the loop doesn't spin on the same failure.
                        logger.error(JAVA_VM_OUT_OF_MEMORY.toString(), e);
                        backoff();
                    }
                    catch (RuntimeException e) {
                        logger.error(CONNECTOR_OUTBOUND_RUNTIME_ERROR.toString
                                     (e.getMessage()), e);
                        backoff();
                    }
                    finally {
                        long finishTime = System.currentTimeMillis();
                        logger.debug(CONNECTOR_OUTBOUND_PROCESS_TIME.toString
                                     (""+(finishTime - startTime)));
                    }
                }
                // Yield after a message or an error has been handled.
                Thread.yield();
            }
        }
        catch (ThreadDeath td) {
            // ThreadDeath is rethrown so the thread still terminates. Any other Throwable ends the
            // loop after its stack trace is printed.
            throw td;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }



    /** Wake up the outbound thread (for polling, essentially). notifyAll()
        requires holding the monitor, thus - synchronized. */
    public synchronized void notifySender() {
        this.notifyAll();
    }

    /**
     * Must be called with the monitor held; both callers are inside synchronized(this). An
     * interrupt is logged and treated like an ordinary wake-up.
     */
    private void backgroundPollWait() {
        try {
            this.wait(this.backgroundPollingInterval);
        } catch (InterruptedException e) {
            logger.error(e);
        }
    }

    /**
     * Waits backoff seconds after an error, again releasing the monitor.
     */
    private void backoff() {
        // Wait, then double the backoff unless that would exceed the polling interval.
        try {
            this.wait(backoff*1000);
        } catch (InterruptedException e) {
            logger.error(e);
        }
        
        // Doubles while the doubled value in milliseconds stays within the polling interval. With
        // 60000 the waits are 1, 2, 4, 8, 16, 32, then stay at 32 because 64000 > 60000. With an
        // interval under 2000 they stay at 1.
        backoff = (backoff<<1)*1000 > backgroundPollingInterval ?
            backoff : backoff<<1;
    }
    
}
