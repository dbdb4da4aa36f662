/*
 * Stores each property of a message as a row keyed by message ID and property name, and finds a
 * stored property by message ID and name or by name and value. add(MessageBean, ...) unpacks the
 * message's serialized property bytes into a map, filters names by the allowed and excluded sets,
 * and writes one row per remaining property. A static map shared by all instances remembers which
 * message ID and name pairs were already written so that repeat calls skip them. Each entry is
 * tied to a soft reference, and entries whose reference the collector has queued are removed at
 * the end of each add call that reaches the property loop.
 */
package welredex.message.repository;

import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.MessageResources;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Implementation of the Message Property Repository.
 */

public class MessagePropertyRepositoryBean extends BaseRepositoryImpl
      implements PropertiesDBBean, MessagePropertyRepository, RepositoryConfigProperties
{
  /**
   * Resolved once per JVM into the static messagePropertyBeanClass and passed to the base
   * repository as the bean type.
   */
  private Class beanClass;
  private Logger logger;

  /**
   * Keys are msgId|name, for example message 42 with property color gives 42|color; the map is
   * static, so every instance and thread shares it.
   */
  private static Map addedProps = Collections.synchronizedMap(new HashMap());  // keys of the message properties already recorded
  /**
   * Holds each CacheReference strongly so the reference object itself stays reachable until its
   * queue entry is processed.
   */
  private static Set cachedRefs = Collections.synchronizedSet(new HashSet());
  /**
   * Receives a CacheReference once the collector clears its soft referent, signalling that its key
   * can be dropped from addedProps.
   */
  private static ReferenceQueue msgPropKeys = new ReferenceQueue();

  public MessagePropertyRepositoryBean()
  {
    Class clazz = messagePropertyBeanClass;
    if (clazz == null)
    {
      clazz = loadClass("welredex.message.repository.MessagePropertyBean");
      messagePropertyBeanClass = clazz;
    }
    beanClass = clazz;
  }

  public void initialize(DataSource dataSource,
    Properties properties, Logger logger)
    throws ObjectRepositoryInitializationException
  {
    this.logger = logger;
    // The table name comes from the property that a client MessageEnvironment rewrites, with a
    // default; rows are keyed by the MSGID and NAME columns.
    super.initialize(properties.getProperty("welredex.qa.db.repository.msgprop",
        "ml_qa_repository_props"), "mpr", beanClass, emptySet, emptySet,
        properties, dataSource, new String[]{"MSGID", "NAME"});
  }

  public void add(MessagePropertyBean propertyBean)
    throws ObjectRepositoryException
  {
    dr.add(propertyBean);
  }

  // Parse the message properties and insert them into the repository.
  // If the caller passes a non-null list of allowed property names, only the
  // properties in the list will be recorded.
  // Similarly, if the caller passes a non-null list of disallowed
  // property names, only properties not in this list will be recorded.
  public void add(MessageBean msg)
    throws ObjectRepositoryException
  {
    add(msg, null, null);
  }

  public void add(MessageBean msg, HashSet allowed, HashSet excluded)
    throws ObjectRepositoryException
  {
    // Extract the message properties from the message bean
    Map map = null;
    byte[] props = msg.getProps();
    // Nothing to record, and no cleanup of stale keys happens on this path.
    if (props == null || props.length == 0)
      // No message properties
      return;
    try
    {
      map = new HashMap();
      if (props != null)
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(props);
        DataInputStream dis = new DataInputStream(bais);
        String key;
        Object value;
        try
        {
          while (true)
          {
            try
            {
              // The bytes are a sequence of a UTF key followed by a flattened value; running out
              // of data while reading a key ends the loop, while any other IOException, including
              // one from unflattenObject, becomes a FlattenPrimitiveException and then an
              // ObjectRepositoryException.
              key = dis.readUTF();
            }
            catch (EOFException eofe)
            {
              break;
            }
            value = FlattenPrimitiveHelper.unflattenObject(dis);
            // A repeated key keeps the later value.
            map.put(key, value);
          }
        }
        catch (IOException e)
        {
          throw new FlattenPrimitiveException(
              MessageResources.Keys.DB_MSG_UNFLATTEN_PROB.toLocalizable(e.getMessage()), e);
        }
      }
    }
    catch (FlattenPrimitiveException fpe)
    {
      // Convert an exception which we don't declare to a standard repository exception
      throw new ObjectRepositoryException(fpe.getMessage());
    }

  	// One bean is reused for every property; only the name and value change per iteration.
  	MessagePropertyBean mpBean = new MessagePropertyBean();
  	mpBean.setMsgId(msg.getMsgId());
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); )
    {
      try{
      Map.Entry entry = (Map.Entry)it.next();
      String key = (String)entry.getKey();
      // Names are upper-cased before the set lookups, so both sets must hold upper-case names;
      // property Color is kept only if allowed contains COLOR. An excluded name is dropped even
      // when allowed lists it.
      if ((allowed != null && !allowed.contains(key.toUpperCase())) ||
          ((excluded != null) && excluded.contains(key.toUpperCase())))
        continue;

      // The duplicate check uses the name in its original case, so Color and COLOR are separate
      // keys.
      if (isMessagePropertyAdded(msg,key))
        continue;
  
      mpBean.setName(key);
      Object val = entry.getValue();
      if (val == null)
        mpBean.setValue(null);
      else if (val instanceof Boolean)
      {
        // Booleans are stored as 1 or 0; other values use toString, so Integer 7 gives 7, and a
        // null value stays null.
        if (((Boolean)val).booleanValue())
          mpBean.setValue("1");
        else
          mpBean.setValue("0");
      }
      else
        mpBean.setValue(val.toString());
  
      add(mpBean);
      // Marked as added only after a successful write, so a property whose write threw is tried
      // again on a later call.
      messagePropertyAdded(msg, key);
  }
  catch(ObjectRepositoryException e)
  {
    // a property that fails to store is skipped
  }
  }
  // Runs once per call after the loop, removing keys whose soft references were cleared.
  cleanupMessagePropertyKeys();

  }


  public MessagePropertyBean getByName(String msgId, String msgPropName)
    throws ObjectRepositoryException
  {
    // Fetches at most one row, so with several matches only one is returned; null when none match.
    Object[] beans = dr.getByCondition("msgid = ? and name = ?",
      new Object[]{msgId, msgPropName}, null, 1);
    if (beans == null || beans.length == 0)
      return null;
    else
      return (MessagePropertyBean)beans[0];
  }

  public MessagePropertyBean getByValue(String msgPropName, String msgPropValue)
    throws ObjectRepositoryException
  {
    // Same single-row lookup, by name and value; null when nothing matches.
    Object[] beans = dr.getByCondition("name = ? and value = ?",
      new Object[]{msgPropName, msgPropValue}, null, 1);
    if (beans == null || beans.length == 0)
      return null;
    else
      return (MessagePropertyBean)beans[0];
  }

  public void setTransactionContext(Object ctx)
    throws ObjectRepositoryException
  {
    dr.setTransactionContext(ctx);
  }

  private static Class messagePropertyBeanClass;

  private static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns the checked lookup failure into an Error, so constructing this repository without
      // the bean class fails hard.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  private static boolean isMessagePropertyAdded(MessageBean msg, String key)
  {
    return addedProps.containsKey(makeMessagePropertyKey(msg, key));
  }

  private static void messagePropertyAdded(MessageBean msg, String key)
  {
  	// Builds the same msgId|name key as makeMessagePropertyKey; the value stored under it is the
  	// name alone.
  	String msgPropKey = new StringBuffer(String.valueOf(msg.getMsgId())).append('|').append(key).toString();
    addedProps.put(msgPropKey,key);
    // The soft referent is a fresh Integer reachable only through this reference, so the collector
    // may clear it whenever memory is needed, letting the key age out.
    cachedRefs.add(new CacheReference(new Integer(1), msgPropKeys, msgPropKey));
  }

  private static String makeMessagePropertyKey(MessageBean msg, String name)
  {
  	return new StringBuffer(String.valueOf(msg.getMsgId())).append('|').append(name).toString();
  }

  private static void cleanupMessagePropertyKeys()
  {
    while(true)
    {
      // poll never blocks; the loop drains whatever is queued and returns on the first null.
      CacheReference ref = (CacheReference)msgPropKeys.poll();
      if ( ref == null )
        return;
      cachedRefs.remove( ref ); // free up
      addedProps.remove(ref.getMessagePropertyKey());
    }
  }

  /**
   * Carries the addedProps key so cleanup knows which entry to drop once the reference is
   * enqueued.
   */
  static class CacheReference extends SoftReference
  {
    private String msgPropKey;

    public CacheReference( Object obj, ReferenceQueue queue, String msgPropKey )
    {
      super( obj, queue );
      this.msgPropKey = msgPropKey;
    }

    public String getMessagePropertyKey()
    {
      return msgPropKey;
    }
  }  //end of class CacheReference
}
