package welredex.message.connector.jms;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Message consumer that can receive from either a queue or a topic destination: it holds the
 * QueueReceiver or TopicSubscriber that JMSSession created.
 */
public class JMSMessageConsumer {
    
    private MessageConsumer consumer;
    
    public JMSMessageConsumer(MessageConsumer consumer) {
        this.consumer = consumer;
    }
    
    public void close() throws JMSException {
        consumer.close();
    }
    
    public void setMessageListener(MessageListener listener)
        throws JMSException {
        consumer.setMessageListener(listener);
    }
    
}
