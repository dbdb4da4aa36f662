package welredex.message.qa;

import java.util.EventListener;

/**
 * Receives the messages that arrive at the queue it listens to.
 */
public interface QAMessageListener extends EventListener
{
    public void onMessage(QAMessage msg);
}
