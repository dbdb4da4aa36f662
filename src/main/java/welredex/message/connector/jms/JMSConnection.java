/*
 * Wraps a queue connection, a topic connection or both behind one connection-like interface,
 * forwarding each lifecycle and configuration call to whichever connections are present.
 * createSession uses the type of a given destination to choose which session kinds to open, and
 * bundles them into a JMSSession. Only the constructor assigns the two fields, and it rejects the
 * case where both are null.
 */
package welredex.message.connector.jms;

import welredex.message.MessageResources;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Wrapper holding either or both of a JMS point-to-point QueueConnection or
 * a publish/subscribe TopicConnection.
 */
public class JMSConnection
    implements MessageResources.Keys {
    
    /**
     * Either field may be null. Every method checks for null before using a connection.
     */
    private QueueConnection qConn;
    private TopicConnection tConn;
    
    /**
     * Create a new connection wrapper; at least one connection is required.
     */
    public JMSConnection(QueueConnection qConn, TopicConnection tConn) {
        // Passing two nulls fails here, so later methods can rely on at least one connection being
        // present.
        if (qConn == null && tConn == null) {
            throw new IllegalArgumentException(
                "You must specify at least one connection.");
        }
        this.qConn = qConn;
        this.tConn = tConn;
    }
    
    /**
     * The queue connection is closed first. If that close throws, the topic connection is left
     * open.
     */
    public synchronized void close() throws JMSException {
        if (qConn != null) qConn.close();
        if (tConn != null) tConn.close();
    }
    
    /**
     * A null lastDestPoint opens a session on every connection present. A Queue opens only the
     * queue session, and a Topic opens only the topic session. For example, with only a topic
     * connection and a Queue destination, no session is created and the IllegalStateException
     * below is thrown.
     */
    public JMSSession createSession(boolean transacted, int ack, 
    Destination lastDestPoint) throws JMSException {
        
        QueueSession qSess = null;
        TopicSession tSess = null;
        
        if (qConn != null && (lastDestPoint instanceof Queue 
        || lastDestPoint == null)) {
            qSess = qConn.createQueueSession(transacted, ack);
        }
        
        if (tConn != null && (lastDestPoint instanceof Topic 
        || lastDestPoint == null)) {
            tSess = tConn.createTopicSession(transacted, ack);
        }
        
        if (qSess == null && tSess == null) {
            throw new javax.jms.IllegalStateException(
                "This connection does not support that type of session.");
        }
        
        return new JMSSession(qSess, tSess);
    }
    
    /**
     * When both connections exist, the topic connection's ID is returned. getExceptionListener
     * instead prefers the queue connection.
     */
    public String getClientID() throws JMSException {
        if (tConn != null) return tConn.getClientID();
        if (qConn != null) return qConn.getClientID();
        return null;
    }
    
    public ExceptionListener getExceptionListener() throws JMSException {
        if (qConn != null) return qConn.getExceptionListener();
        if (tConn != null) return tConn.getExceptionListener();
        return null;
    }
    
    /**
     * Only one connection receives the ID: the topic connection when it exists, otherwise the
     * queue connection. An IllegalStateException from the provider is swallowed, so the call then
     * returns without setting the ID.
     */
    public void setClientID(String clientID) throws JMSException {
        try {
            if (tConn != null) tConn.setClientID(clientID);
            else if (qConn != null) qConn.setClientID(clientID);
        }
        catch (javax.jms.IllegalStateException is) {}
    }
    
    /**
     * Both connections get the same listener, so a failure on either one reaches the same handler.
     */
    public void setExceptionListener(ExceptionListener l) throws JMSException {
        if (qConn != null) qConn.setExceptionListener(l);
        if (tConn != null) tConn.setExceptionListener(l);
    }
    
    /**
     * The topic connection starts before the queue connection. If the topic start throws, the
     * queue connection stays stopped.
     */
    public void start() throws JMSException {
        if (tConn != null) tConn.start();
        if (qConn != null) qConn.start();
    }
    
    public void stop() throws JMSException {
        if (tConn != null) tConn.stop();
        if (qConn != null) qConn.stop();
    }
    
}
