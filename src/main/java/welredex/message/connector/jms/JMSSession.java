/*
 * Presents one Session-like API over a QueueSession, a TopicSession, or both, so callers need not
 * know which JMS domain they hold. Queue-only operations go to the queue session and topic-only
 * ones to the topic session, throwing a JMS IllegalStateException when that session is absent.
 * Message factories and the listener and transacted getters prefer the queue session when both
 * exist. Close, commit, recover, rollback and setMessageListener act on each present session in
 * turn, queue first. Consumer and producer factories choose the session by the destination's type
 * and wrap the result in JMSMessageConsumer or JMSMessageProducer.
 */
package welredex.message.connector.jms;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Holds a JMS QueueSession and/or a JMS TopicSession.
 */
public class JMSSession {

    // state
    private QueueSession qSession;
    /**
     * The constructor requires at least one of the two sessions to be non-null; a null field marks
     * the domain this wrapper cannot serve.
     */
    private TopicSession tSession;

    /////////////////////////////////////////////////////
    // constructors

    public JMSSession(QueueSession aQSession, TopicSession aTSession) {
        // Rejecting the both-null case ensures the shared operations, such as message creation,
        // have at least one session to use.
        if (aQSession == null && aTSession == null) {
            throw new IllegalArgumentException("You must specify at least one session to wrap.");
        }
        qSession = aQSession;
        tSession = aTSession;
    }

    /////////////////////////////////////////////////////
    // Replacements for JMS Session methods:

    public void close()
        throws JMSException
    {
        // The queue session closes first; if its close throws, the exception leaves the method and
        // the topic session stays open.
        if (qSession != null) qSession.close();
        if (tSession != null) tSession.close();
    }

    public void commit()
        throws JMSException
    {
        // The two commits are separate calls, not one atomic step: if the queue commit throws, the
        // topic commit is never attempted and its work remains uncommitted.
        if (qSession != null) qSession.commit();
        if (tSession != null) tSession.commit();
    }

    public QueueBrowser createBrowser(Queue queue)
        throws JMSException
    {
        // Browsing exists only for queues, so a topic-only wrapper throws a JMS
        // IllegalStateException rather than falling back.
        if (qSession != null) return qSession.createBrowser(queue);
        throw new javax.jms.IllegalStateException("This session does not support queues.");
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector)
        throws JMSException
    {
        if (qSession != null) return qSession.createBrowser(queue, messageSelector);
        throw new javax.jms.IllegalStateException("This session does not support queues.");
    }

    public BytesMessage createBytesMessage()
        throws JMSException
    {
        // When both sessions exist the queue session builds the message; the topic session is used
        // only in a topic-only wrapper. The other create*Message methods follow the same order.
        if (qSession != null) return qSession.createBytesMessage();
        if (tSession != null) return tSession.createBytesMessage();
        throw new javax.jms.IllegalStateException("This session does not support creating messages.");
    }

    public JMSMessageConsumer createConsumer(Destination destination)
        throws JMSException
    {
        // Preset failure thrown when no branch applies, for example a null destination or a Topic
        // given to a queue-only wrapper.
        JMSException caught = new javax.jms.IllegalStateException("This session cannot handle the specified destination.");
        try {
            // Queue is checked before Topic, so a destination implementing both is served by the
            // queue session when that call succeeds.
            if (destination instanceof Queue && qSession != null)
                return new JMSMessageConsumer(qSession.createReceiver((Queue) destination));
        } catch (JMSException e) {
            // A queue-side failure is recorded and the topic branch is still tried; it returns
            // only when the destination is also a Topic and a topic session is present.
            caught = e;
        }
        try {
            if (destination instanceof Topic && tSession != null)
                return new JMSMessageConsumer(tSession.createSubscriber((Topic) destination));
        } catch (JMSException e) {
            caught = e;
        }
        // Throws the last recorded failure: the topic exception if the topic attempt failed, else
        // the queue exception, else the preset IllegalStateException.
        throw caught;
    }

    /**
     * For queues the NoLocal flag is not used, since the queue receiver takes only a selector; it
     * reaches only the topic subscriber.
     */
    public JMSMessageConsumer createConsumer(Destination destination, String messageSelector, boolean NoLocal)
        throws JMSException
    {
        JMSException caught = new javax.jms.IllegalStateException("This session cannot handle the specified destination.");
        try {
            if (destination instanceof Queue && qSession != null)
                return new JMSMessageConsumer(qSession.createReceiver((Queue) destination, messageSelector));
        } catch (JMSException e) {
            caught = e;
        }
        try {
            if (destination instanceof Topic && tSession != null)
                return new JMSMessageConsumer(tSession.createSubscriber((Topic) destination, messageSelector, NoLocal));
        } catch (JMSException e) {
            caught = e;
        }
        throw caught;
    }

    /**
     * The durable subscription name applies only to topics; a Queue destination yields an ordinary
     * receiver and the name is not used.
     */
    public JMSMessageConsumer createDurableConsumer(Destination destination, String name)
        throws JMSException
    {
        JMSException caught = new javax.jms.IllegalStateException("This session cannot handle the specified destination.");
        try {
            if (destination instanceof Queue && qSession != null)
                return new JMSMessageConsumer(qSession.createReceiver((Queue) destination));
        } catch (JMSException e) {
            caught = e;
        }
        try {
            if (destination instanceof Topic && tSession != null)
                return new JMSMessageConsumer(tSession.createDurableSubscriber((Topic) destination, name));
        } catch (JMSException e) {
            caught = e;
        }
        throw caught;
    }

    /**
     * Same dispatch as the overload above: a queue receiver gets only the selector, while a topic
     * gets a durable subscriber with name, selector and NoLocal.
     */
    public JMSMessageConsumer createDurableConsumer(Destination destination, String name, String messageSelector, boolean NoLocal)
        throws JMSException
    {
        JMSException caught = new javax.jms.IllegalStateException("This session cannot handle the specified destination.");
        try {
            if (destination instanceof Queue && qSession != null)
                return new JMSMessageConsumer(qSession.createReceiver((Queue) destination, messageSelector));
        } catch (JMSException e) {
            caught = e;
        }
        try {
            if (destination instanceof Topic && tSession != null)
                return new JMSMessageConsumer(tSession.createDurableSubscriber((Topic) destination, name, messageSelector, NoLocal));
        } catch (JMSException e) {
            caught = e;
        }
        throw caught;
    }

    /**
     * Durable subscribers exist only for topics, so there is no queue fallback.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
        throws JMSException
    {
        if (tSession != null) return tSession.createDurableSubscriber(topic, name);
        throw new javax.jms.IllegalStateException("This session does not support topics.");
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
        throws JMSException
    {
        if (tSession != null) return tSession.createDurableSubscriber(topic, name, messageSelector, noLocal);
        throw new javax.jms.IllegalStateException("This session does not support topics.");
    }

    public MapMessage createMapMessage()
        throws JMSException
    {
        if (qSession != null) return qSession.createMapMessage();
        if (tSession != null) return tSession.createMapMessage();
        throw new javax.jms.IllegalStateException("This session does not support creating messages.");
    }

    public Message createMessage()
        throws JMSException
    {
        if (qSession != null) return qSession.createMessage();
        if (tSession != null) return tSession.createMessage();
        throw new javax.jms.IllegalStateException("This session does not support creating messages.");
    }

    public ObjectMessage createObjectMessage()
        throws JMSException
    {
        if (qSession != null) return qSession.createObjectMessage();
        if (tSession != null) return tSession.createObjectMessage();
        throw new javax.jms.IllegalStateException("This session does not support creating messages.");
    }

    public ObjectMessage createObjectMessage(Serializable object)
        throws JMSException
    {
        if (qSession != null) return qSession.createObjectMessage(object);
        if (tSession != null) return tSession.createObjectMessage(object);
        throw new javax.jms.IllegalStateException("This session does not support creating messages.");
    }

    /**
     * Unlike the consumer factories, this may create producers on both sessions at once and
     * combine them into one JMSMessageProducer.
     */
    public JMSMessageProducer createProducer(Destination destination)
        throws JMSException
    {
        // Preset failure thrown when neither session yields a producer, such as a Queue given to a
        // topic-only wrapper.
        JMSException caught = new javax.jms.IllegalStateException("This session cannot support the given destination.");
        QueueSender qProducer = null;
        TopicPublisher tProducer = null;
        try {
            // A null destination passes both checks, so with both sessions present it asks each
            // for a producer with no destination; casting null to Queue or Topic is allowed.
            if (qSession != null && (destination instanceof Queue || destination == null))
                qProducer = qSession.createSender((Queue) destination);
        } catch (JMSException e) {
            caught = e;
        }
        try {
            if (tSession != null && (destination instanceof Topic || destination == null))
                tProducer = tSession.createPublisher((Topic) destination);
        } catch (JMSException e) {
            // A failure here replaces any queue-side failure recorded above.
            caught = e;
        }
        // A failure is thrown only when no producer was made; if one side failed and the other
        // succeeded, the returned producer holds just the working side and the failure is not
        // reported.
        if (qProducer == null && tProducer == null) throw caught;
        return new JMSMessageProducer(qProducer, tProducer);
    }

    public TopicPublisher createPublisher(Topic topic)
        throws JMSException
    {
        if (tSession != null) return tSession.createPublisher(topic);
        throw new javax.jms.IllegalStateException("This session does not support topics.");
    }

    /**
     * Looking up a queue by name needs the queue session; there is no topic fallback.
     */
    public Queue createQueue(String queueName)
        throws JMSException
    {
        if (qSession != null) return qSession.createQueue(queueName);
        throw new javax.jms.IllegalStateException("This session does not support queues.");
    }

    public QueueReceiver createReceiver(Queue queue)
        throws JMSException
    {
        if (qSession != null) return qSession.createReceiver(queue);
        throw new javax.jms.IllegalStateException("This session does not support queues.");
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector)
        throws JMSException
    {
        if (qSession != null) return qSession.createReceiver(queue, messageSelector);
        throw new javax.jms.IllegalStateException("This session does not support queues.");
    }

    public QueueSender createSender(Queue queue)
        throws JMSException
    {
        if (qSession != null) return qSession.createSender(queue);
        throw new javax.jms.IllegalStateException("This session does not support queues.");
    }

    public StreamMessage createStreamMessage()
        throws JMSException
    {
        if (qSession != null) return qSession.createStreamMessage();
        if (tSession != null) return tSession.createStreamMessage();
        throw new javax.jms.IllegalStateException("This session does not supprt creating messages.");
    }

    public TopicSubscriber createSubscriber(Topic topic)
        throws JMSException
    {
        if (tSession != null) return tSession.createSubscriber(topic);
        throw new javax.jms.IllegalStateException("This session does not support topics.");
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
        throws JMSException
    {
        if (tSession != null) return tSession.createSubscriber(topic, messageSelector, noLocal);
        throw new javax.jms.IllegalStateException("This session does not support topics.");
    }

    public TemporaryQueue createTemporaryQueue()
        throws JMSException
    {
        // Temporary destinations follow their domain: a temporary queue needs the queue session,
        // as a temporary topic needs the topic session.
        if (qSession != null) return qSession.createTemporaryQueue();
        throw new javax.jms.IllegalStateException("This session does not support queues.");
    }

    public TemporaryTopic createTemporaryTopic()
        throws JMSException
    {
        if (tSession != null) return tSession.createTemporaryTopic();
        throw new javax.jms.IllegalStateException("This session does not support topics.");
    }

    public TextMessage createTextMessage()
        throws JMSException
    {
        if (qSession != null) return qSession.createTextMessage();
        if (tSession != null) return tSession.createTextMessage();
        throw new javax.jms.IllegalStateException("This session does not support creating messages.");
    }

    public TextMessage createTextMessage(String text)
        throws JMSException
    {
        if (qSession != null) return qSession.createTextMessage(text);
        if (tSession != null) return tSession.createTextMessage(text);
        throw new javax.jms.IllegalStateException("This session does not support creating messages.");
    }

    public Topic createTopic(String topicName)
        throws JMSException
    {
        if (tSession != null) return tSession.createTopic(topicName);
        throw new javax.jms.IllegalStateException("This session does not support topics.");
    }

    public MessageListener getMessageListener()
        throws JMSException
    {
        // The queue session's listener is returned when both exist; setMessageListener installs
        // the same listener on both, so after it this value stands for both.
        if (qSession != null) return qSession.getMessageListener();
        if (tSession != null) return tSession.getMessageListener();
        // Unlike the other guards this throws the unchecked java.lang.IllegalStateException, not
        // the JMS one.
        throw new IllegalStateException();
    }

    public boolean getTransacted()
        throws JMSException
    {
        // Reports the queue session's transacted mode when both exist; the topic session's mode is
        // not consulted then.
        if (qSession != null) return qSession.getTransacted();
        if (tSession != null) return tSession.getTransacted();
        throw new IllegalStateException();
    }

    public void recover()
        throws JMSException
    {
        // Recovery runs on each present session in turn, queue first; if the queue call throws,
        // the topic session is not recovered.
        if (qSession != null) qSession.recover();
        if (tSession != null) tSession.recover();
    }

    public void rollback()
        throws JMSException
    {
        // As with commit, the rollbacks are separate calls; a queue rollback failure leaves the
        // topic session's work untouched.
        if (qSession != null) qSession.rollback();
        if (tSession != null) tSession.rollback();
    }

    public void setMessageListener(MessageListener listener)
        throws JMSException
    {
        // Installs the same listener on each present session so messages from either domain reach
        // it.
        if (qSession != null) qSession.setMessageListener(listener);
        if (tSession != null) tSession.setMessageListener(listener);
    }

    public void unsubscribe(String name)
        throws JMSException
    {
        // Unsubscribing applies only to durable topic subscriptions, so a queue-only wrapper
        // throws instead of doing nothing.
        if (tSession != null) tSession.unsubscribe(name);
        else throw new javax.jms.IllegalStateException("This session does not support topics.");
    }
};
