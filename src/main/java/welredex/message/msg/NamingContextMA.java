/*
 * Resolves destination names to queue and topic objects through a JNDI-style context backed by a
 * destination bean repository. A lookup checks the in-memory cache first; on a miss it reads a
 * bean from the repository, builds a queue, topic or temporary variant from it, and caches the
 * result. Bind, rebind, unbind and rename turn destinations into beans or change stored records,
 * wrapping repository failures in NamingException. Temporary destinations are handed this context
 * so their own delete can unbind them. The listing, subcontext, link, parser, name-composition and
 * environment operations are not provided.
 */
package welredex.message.msg;

import welredex.message.repository.DestinationBean;
import welredex.message.repository.DestinationBeanRepository;
import welredex.message.repository.DestinationBeanRepositoryImpl;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * This class is an implementation of a Naming context to support
 * managed adapters style spaces.
 */
public 
class NamingContextMA implements Context {

  //************************************************************
  // instance variables
  //************************************************************

  private Properties props;
  /**
   * This caches destinations already looked up, keyed by the name passed to lookup. Only lookup
   * fills it; rebind, unbind and rename drop the entry of the name whose record they change.
   */
  private HashMap namedObjects = new HashMap();
  /**
   * Set once by whichever constructor runs; every binding operation and close go through it.
   */
  private DestinationBeanRepository repos;

  //************************************************************
  // constructors
  //************************************************************


  /** 
   * an NamingContextMA needs to know what properties are
   * used to get the appropriate repository.
   * @param props the properties
   * @exception javax.naming.NamingException
   */
  public NamingContextMA(Properties props) throws NamingException {
    this.props = props;
    try {
      // If the repository cannot be initialised, only its message is kept in the NamingException,
      // so construction fails and no context exists without a repository.
      repos = new DestinationBeanRepositoryImpl(props);
    } catch (ObjectRepositoryInitializationException orie) {
      throw new NamingException(orie.getMessage());
    }
  }

  /**
   * an NamingContextMA needs to know what properties are
   * used to get the appropriate repository and a data source for the
   * database.
   * @param ds the data source
   * @param props the properties
   * @throws NamingException
   */
  public NamingContextMA(DataSource ds, Properties props) 
    throws NamingException {
    this.props = props;
    try {
      // Same as the other constructor, except the repository is built over the given data source.
      repos = new DestinationBeanRepositoryImpl(ds, props);
    } catch (ObjectRepositoryInitializationException orie) {
      throw new NamingException(orie.getMessage());
    }
  }


  //************************************************************
  // methods from Context
  //************************************************************

  public Object lookup(String name) throws NamingException {
    // try to find object in cache
    Object o = namedObjects.get(name);
    // if so return object
    if (o != null) return o;
    // otherwise, go to repository and read
    DestinationBean d;
    try {
      // Reached only on a cache miss. A name absent from the repository becomes
      // NameNotFoundException carrying that name; any other repository error becomes a plain
      // NamingException.
      d = repos.get(name);
    } catch (ObjectNotInRepositoryException onire) {
      throw new NameNotFoundException(name);
    } catch (ObjectRepositoryException orie) {
      throw new NamingException(orie.getMessage());
    }
    Destination dest = null;
    // The bean's queue and temp flags choose one of four classes. For example, queue true with
    // temp true gives a TemporaryQueueMA holding this context, so its delete() can later unbind
    // the name. A bean that is not a queue is always treated as a topic.
    if (d.isQueue()) {
      if (d.isTemp())
	dest = new TemporaryQueueMA(d.getName(), this);
      else dest = new QueueMA(d.getName());
    } else {
      if (d.isTemp())
	dest = new TemporaryTopicMA(d.getName(), this);
      else dest = new TopicMA(d.getName());
    }
    // add to map
    namedObjects.put(name, dest);
    // return object
    return dest;
  }


  public Object lookup(Name name) throws NamingException {
    // The Name is flattened with toString and used as a single key, so compound names are not
    // split into components.
    return lookup(name.toString());
  }

  // the destination is stored under its own name; the given name is not used
  public void bind(String name, Object obj) throws NamingException {
    // Objects that are not destinations are rejected with an unchecked exception rather than a
    // NamingException. Bind does not touch the cache.
    if (obj instanceof Destination) {
      try {
	DestinationBean d = toBean((Destination)obj);
	repos.add(d);
      } catch (MessageException me) {
	throw new NamingException(me.getMessage());
      } catch (ObjectRepositoryException ore) {
	throw new NamingException(ore.getMessage());
      }
    } else 
      throw new UnsupportedOperationException("Only destinations can be bound");
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(name.toString(), obj);
  }

  public void rebind(String name, Object obj) throws NamingException {
    if (obj instanceof Destination) {
      try {
	DestinationBean d = toBean((Destination)obj);
	// The record is updated under the given name, but the bean carries the destination's own name,
	// so the two can differ.
	repos.update(name, d);
	// The cache entry is dropped only after the update succeeds; if the update throws, a stale
	// cached object can still be returned by lookup.
	namedObjects.remove(name);
      } catch (MessageException me) {
	throw new NamingException(me.getMessage());
      } catch (ObjectRepositoryException ore) {
	throw new NamingException(ore.getMessage());
      }
    } else 
      throw new UnsupportedOperationException("Only destinations can be bound");
  }

  public void rebind(Name name, Object obj) throws NamingException {
    rebind(name.toString(), obj);
  }

  public void unbind(String name) throws NamingException {
    // removes the destination from the repository
    try {
      // The cache entry is removed only after the delete succeeds. A missing name surfaces as
      // NameNotFoundException, which is how a temporary destination's delete learns the binding is
      // already gone.
      repos.delete(name);
      namedObjects.remove(name);
    } catch (ObjectNotInRepositoryException onire) {
      throw new NameNotFoundException(onire.getMessage());
    } catch (ObjectRepositoryException ore) {
      throw new NamingException(ore.getMessage());
    }
  }

  public void unbind(Name name) throws NamingException {
    unbind(name.toString());
  }


  public void rename(String oldname, String newname) throws NamingException {
    // renames the destination stored in the repository under oldname
    try {
      // Reads the bean, renames it and writes it back keyed by the old name. Only the cache entry
      // for oldname is dropped; an entry already cached under newname is left as it is.
      DestinationBean d = repos.get(oldname);
      d.setName(newname);
      repos.update(oldname, d);
      namedObjects.remove(oldname);
    } catch (ObjectNotInRepositoryException onire) {
      throw new NameNotFoundException(onire.getMessage());
    } catch (ObjectRepositoryException ore) {
      throw new NamingException(ore.getMessage());
    }
  }

  public void rename(Name oldname, Name newname) throws NamingException {
    // Both Names are flattened with toString before delegating.
    rename(oldname.toString(), newname.toString());
  }

  //************************************************************
  // unsupported JNDI operations
  //************************************************************

  public NamingEnumeration list(String name) throws NamingException {
    // This and the following unsupported operations throw the unchecked
    // UnsupportedOperationException rather than NamingException, so callers catching only
    // NamingException will not intercept them.
    throw new UnsupportedOperationException();
  }

  public NamingEnumeration list(Name name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public void destroySubcontext(String name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public void destroySubcontext(Name name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Context createSubcontext(String name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Context createSubcontext(Name name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Object lookupLink(String name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Object lookupLink(Name name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public NameParser getNameParser(String name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public NameParser getNameParser(Name name) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public String composeName(String name, String prefix)
    throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Object addToEnvironment(String propName, Object val) 
    throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Object removeFromEnvironment(String propName) 
    throws NamingException {
    throw new UnsupportedOperationException();
  }

  public Hashtable getEnvironment() throws NamingException {
    throw new UnsupportedOperationException();
  }

  public void close() throws NamingException {
    try {
      // Releases the repository; the cache is not cleared, so lookups of names already cached
      // still return objects afterwards.
      repos.close();
    } catch (ObjectRepositoryException e) {
      throw new NamingException(e.getMessage());
    }
  }

  public String getNameInNamespace() throws NamingException {
    throw new UnsupportedOperationException();
  }


  //************************************************************
  // private methods
  //************************************************************

  private Destination fromBean(DestinationBean d) {
    // Applies the same four-way queue/topic, temporary/permanent choice as lookup, binding
    // temporary variants to this context.
    if (d.isQueue()) {
      if (d.isTemp())
	return new TemporaryQueueMA(d.getName(), this);
      else return new QueueMA(d.getName());
    } else {
      if (d.isTemp())
	return new TemporaryTopicMA(d.getName(), this);
      else return new TopicMA(d.getName());
    }
  }

  private DestinationBean toBean(Destination o) 
    throws MessageException {
    DestinationBean d = new DestinationBean();
    // Temporary subtypes are tested inside the queue and topic branches, so a TemporaryTopicMA
    // yields temp true with its topic name. The queue flag is never set for topics. A
    // MessageException from reading the name propagates to the caller, which wraps it.
    if (o instanceof Queue) {
      if (o instanceof TemporaryQueue)
	d.setTemp(true);
      d.setQueue(true);
      d.setName(((Queue)o).getQueueName());
    } else {
      if (o instanceof TemporaryTopic)
	d.setTemp(true);
      d.setName(((Topic)o).getTopicName());
    }
    return d;
  }


}
