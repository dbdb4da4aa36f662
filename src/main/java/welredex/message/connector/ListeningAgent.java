/*
 * Declares an Agent that can be started and stopped and that adds and removes ReceiveListener
 * instances.
 */
package welredex.message.connector;

public interface ListeningAgent extends Agent {

    public void start();
    public void stop();
    public void addReceiveListener(ReceiveListener pListener);
    public void removeReceiveListener(ReceiveListener pListener);

}
