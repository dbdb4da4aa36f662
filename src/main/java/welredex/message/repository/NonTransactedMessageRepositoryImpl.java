/*
 * Stores and reads message beans without a transaction, inheriting storage from
 * MessageRepositoryImpl and adding a queue-style lookup and acknowledgement. add and getAsQueue
 * are synchronized on the instance; acknowledge is not.
 */
package welredex.message.repository;

import welredex.common.Logger;
import welredex.common.util.FIFOQueue;
import welredex.message.MessageBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Adds non-transacted message management to the basic Message Repository,
 * including acknowledgement of messages.
 *
 */
public class NonTransactedMessageRepositoryImpl extends MessageRepositoryImpl
{
  protected boolean lazyAckMode;
  private FIFOQueue unacked = new FIFOQueue();
  private int ackWidth = 20;
  private int ackCnt;

  ////////////////////////////////////////
  // CONSTRUCTOR
  ////////////////////////////////////////

  public NonTransactedMessageRepositoryImpl(DataSource dataSource, Properties props,
      Logger logger, MessageBeanRepository msgBeanRepos, boolean lazyAckMode)
    throws ObjectRepositoryInitializationException
  {
    super(dataSource, props, logger, msgBeanRepos);
    this.lazyAckMode = lazyAckMode;
  }

  ////////////////////////////////////////
  // PUBLIC APIs
  ////////////////////////////////////////

  public synchronized void add(MessageBean msg)
    throws ObjectRepositoryException
  {
    // Serialized with getAsQueue on this instance.
    addMessage(msg);
  }

  /**
   * The lookup key is the address prefixed with "Q"; for example, "srv1" becomes "Qsrv1".
   */
  public synchronized MessageBean getAsQueue(
    String addr, String msgId)
    throws ObjectRepositoryException
  {
    // Checks the connection before the lookup; a lookup failure goes to internalException, and
    // null is returned only if that call returns normally.
    checkConnected();
    try
    {
      return getMessage("Q"+addr, msgId);
    }
    catch (ObjectRepositoryException ore)
    {
      internalException("failure to retrieve message", ore);
      return null;  // keep compiler happy
    }
  }

  public void acknowledge(String messageId)
    throws ObjectRepositoryException
  {
    checkConnected();
    // Loads the bean by ID and sets its state to 60, which MessageStateHelper reports as RECEIVED.
    MessageBean msg = msgBeanRepos.get(messageId);
    msgBeanRepos.updateState(msg, 60);  // received
  }

}
