/*
 * Wraps a queue sender, a topic publisher or both behind one producer interface. Getters read from
 * the sender when it exists and otherwise from the publisher. Setters apply to both, so the
 * defaults match whichever one later sends. Sends that take a destination route by its type. Sends
 * without one use the sender if present, else the publisher.
 */
package welredex.message.connector.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * Message producer that can send to either queue or topic destinations.
 */
public class JMSMessageProducer {
    
    /**
     * At least one of these is non-null, which the constructor enforces, so the getters can fall
     * through to tPublisher without a null check.
     */
    private QueueSender qSender = null;
    private TopicPublisher tPublisher = null;
    
    public JMSMessageProducer(QueueSender qSender,
        TopicPublisher tPublisher) {
        if (qSender == null && tPublisher == null) {
            throw new IllegalArgumentException();
        }
        this.qSender = qSender;
        this.tPublisher = tPublisher;
    }
    
    /**
     * If closing the sender throws, the publisher is not closed.
     */
    public void close() throws JMSException {
        if (qSender != null) qSender.close();
        if (tPublisher != null) tPublisher.close();
    }
    
    /**
     * When both delegates exist, only the sender's value is returned. Any difference in the
     * publisher's setting, made outside this class, is not visible here.
     */
    public int getDeliveryMode() throws JMSException {
        if (qSender != null) return qSender.getDeliveryMode();
        return tPublisher.getDeliveryMode();
    }
    
    public Destination getDestination() throws JMSException {
        if (qSender != null) return qSender.getQueue();
        return tPublisher.getTopic();
    }
    
    public boolean getDisableMessageID() throws JMSException {
        if (qSender != null) return qSender.getDisableMessageID();
        return tPublisher.getDisableMessageID();
    }
    
    public boolean getDisableMessageTimestamp() throws JMSException {
        if (qSender != null) return qSender.getDisableMessageTimestamp();
        return tPublisher.getDisableMessageTimestamp();
    }
    
    public int getPriority() throws JMSException {
        if (qSender != null) return qSender.getPriority();
        return tPublisher.getPriority();
    }
    
    public long getTimeToLive() throws JMSException {
        if (qSender != null) return qSender.getTimeToLive();
        return tPublisher.getTimeToLive();
    }
    
    /**
     * jmse starts as an IllegalStateException, which is thrown when the destination is neither a
     * Queue nor a Topic, or has no matching delegate. A failed send replaces it with the
     * provider's exception. The !sent check keeps a destination that is both a Queue and a Topic
     * from being sent twice. For example, a Topic with only a sender present skips both branches
     * and throws the IllegalStateException.
     */
    public void send(Destination dest, Message msg) throws JMSException {
        JMSException jmse = new javax.jms.IllegalStateException(
            "Unable to send to that type of destination.");
        boolean sent = false;
        if (dest instanceof Queue && qSender != null) {
            try {
                qSender.send((Queue)dest, msg);
                sent = true;
            } catch (JMSException je) {jmse = je;}
        }
        if (dest instanceof Topic && tPublisher != null && !sent) {
            try {
                tPublisher.publish((Topic)dest, msg);
                sent = true;
            } catch (JMSException je) {jmse = je;}
        }
        if (!sent) throw jmse;
    }
    
    /**
     * Uses the same routing and error rules as the two-argument send, with per-call delivery mode,
     * priority and time-to-live overriding the delegate's defaults.
     */
    public void send(Destination dest, Message msg, int deliveryMode,
        int priority, long timeToLive) throws JMSException {
        JMSException jmse = new javax.jms.IllegalStateException(
            "Unable to send to that type of destination.");
        boolean sent = false;
        if (dest instanceof Queue && qSender != null) {
            try {
                qSender.send((Queue)dest, msg, deliveryMode, 
                    priority, timeToLive);
                sent = true;
            } catch (JMSException je) {jmse = je;}
        }
        if (dest instanceof Topic && tPublisher != null && !sent) {
            try {
                tPublisher.publish((Topic)dest, msg, deliveryMode, 
                    priority, timeToLive);
                sent = true;
            } catch (JMSException je) {jmse = je;}
        }
        if (!sent) throw jmse;
    }
    
    /**
     * Without a destination, the message goes to the sender whenever one exists, and the publisher
     * is ignored even if it is present.
     */
    public void send(Message msg) throws JMSException {
        if (qSender != null) qSender.send(msg);
        else tPublisher.publish(msg);
    }
    
    public void send(Message msg, int del, int pri, long ttl) 
        throws JMSException {
        if (qSender != null) qSender.send(msg, del, pri, ttl);
        else tPublisher.publish(msg, del, pri, ttl);
    }
    
    /**
     * Each setter writes to both delegates, so the getters, which prefer the sender, match the
     * value used by either send path.
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException {
        if (qSender != null) qSender.setDeliveryMode(deliveryMode);
        if (tPublisher != null) tPublisher.setDeliveryMode(deliveryMode);
    }
    
    public void setDisableMessageID(boolean value) throws JMSException {
        if (qSender != null) qSender.setDisableMessageID(value);
        if (tPublisher != null) tPublisher.setDisableMessageID(value);
    }
    
    public void setDisableMessageTimestamp(boolean value) 
        throws JMSException {
        if (qSender != null) qSender.setDisableMessageTimestamp(value);
        if (tPublisher != null) tPublisher.setDisableMessageTimestamp(value);
    }
    
    public void setPriority(int defaultPriority) throws JMSException {
        if (qSender != null) qSender.setPriority(defaultPriority);
        if (tPublisher != null) tPublisher.setPriority(defaultPriority);
    }
    
    public void setTimeToLive(long timeToLive) throws JMSException {
        if (qSender != null) qSender.setTimeToLive(timeToLive);
        if (tPublisher != null) tPublisher.setTimeToLive(timeToLive);
    }
    
}
