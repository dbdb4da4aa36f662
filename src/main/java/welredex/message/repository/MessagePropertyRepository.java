package welredex.message.repository;

import welredex.message.MessageBean;
import welredex.objrepos.ObjectRepositoryException;

import java.util.HashSet;

/**
 * Defines the interface for the Message Property Repository -
 * this records properties from messages so that they can be looked up
 * by message ID and name, or by name and value.
 */

public interface MessagePropertyRepository
{
  /**
   * This is the short name the implementation also passes to its base repository.
   */
  public static final String name = "mpr";

  public void add(MessagePropertyBean prop)
    throws ObjectRepositoryException;

  public void add(MessageBean msg)
    throws ObjectRepositoryException;

  /**
   * Names are compared upper-cased against both sets, and a null set disables that filter.
   */
  public void add(MessageBean msg, HashSet allowed, HashSet excluded)
    throws ObjectRepositoryException;

  /**
   * Returns null when no row matches.
   */
  public MessagePropertyBean getByName(String msgId, String name)
    throws ObjectRepositoryException;

  public MessagePropertyBean getByValue(String name, String value)
    throws ObjectRepositoryException;

  public void setTransactionContext(Object ctx)
    throws ObjectRepositoryException;

  public void close()
    throws ObjectRepositoryException;
}
