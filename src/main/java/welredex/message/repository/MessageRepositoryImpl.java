package welredex.message.repository;

import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Base of the message repositories: queue access over a MessageBeanRepository.
 */
public abstract class MessageRepositoryImpl implements MessageRepository
{
  protected MessageBeanRepository msgBeanRepos;
  protected Logger logger;

  public MessageRepositoryImpl(DataSource dataSource, Properties props,
      Logger logger, MessageBeanRepository msgBeanRepos)
    throws ObjectRepositoryInitializationException
  {
    this.logger = logger;
    this.msgBeanRepos = msgBeanRepos;
  }

  protected void addMessage(MessageBean msg)
    throws ObjectRepositoryException
  {
    checkConnected();
    msgBeanRepos.add(msg);
  }

  protected void checkConnected()
    throws ObjectRepositoryException
  {
    if (msgBeanRepos == null)
      throw new ObjectRepositoryException("no message repository");
  }

  /**
   * The message msgId at the address queueKey (with its type prefix) or at an address under it
   * (queueKey\...), or with a null msgId the next pending message there that a state change can
   * still move (not downloaded or paused: syncstatus 0): highest priority, then oldest.
   */
  protected MessageBean getMessage(String queueKey, String msgId)
    throws ObjectRepositoryException
  {
    String at = "(address = ? or address like ? escape '!')";
    String under = queueKey.replace("!", "!!").replace("%", "!%").replace("_", "!_")+"\\%";
    if (msgId != null)
      return msgBeanRepos.getFirstByCondition("msgid = ? and "+at,
          new Object[] {msgId, queueKey, under}, null);
    return msgBeanRepos.getFirstByCondition("status = 1 and syncstatus = 0 and "+at,
        new Object[] {queueKey, under}, new String[] {"priority desc", "statustime", "seqno"});
  }

  protected void internalException(String text, ObjectRepositoryException e)
    throws ObjectRepositoryException
  {
    logger.error(e);
    throw new ObjectRepositoryException(text+": "+e.getMessage(), e);
  }
}
