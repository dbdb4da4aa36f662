package welredex.message.msg;

import welredex.message.qa.QAMessage;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents all the logic for message headers and properties.
 * It is the base implementation of QAMessage.
 *
 **/
public
class MessageMA implements QAMessage {
  
  //************************************************************
  // instance variables
  //************************************************************
  
  private String msgID;
  /**
   * Correlation ID and in-reply-to ID share this one field, so setting either one replaces the
   * other.
   */
  private String corrID;
  private Destination dest;
  private Destination replyTo;
  /**
   * This is the default priority until setPriority is called.
   */
  private int priority = 4;
  private boolean redelivered;
  private long ts;
  private long expiration;
  private String type;
  private int dm;
  
  /**
   * The setters here store only null, String, Boolean, Byte, Short, Integer, Long, Float or
   * Double, and the typed getters convert only from those types.
   */
  HashMap props = new HashMap();

  /** message can be read when true */
  private boolean readable = true;
  /** message can be written when true */
  private boolean writeable = true;

  private AcknowledgementListener ackListener;


  //************************************************************
  // methods from Message
  //************************************************************

  /** @see Message#getMessageID */
  public String getMessageID() throws MessageException { return msgID; }
  /** @see Message#setMessageID */
  public void setMessageID(String s) throws MessageException { msgID = s; }
  /** @see Message#getTimestamp */
  public long getTimestamp() throws MessageException { return ts; }
  /** @see Message#setTimestamp */
  public void setTimestamp(long t) throws MessageException { ts= t; }

  /** @see Message#setInReplyToID */
  public void setInReplyToID(String messageID)
       throws MessageException { corrID = messageID; }
  /** @see Message#setCorrelationID */
  public void setCorrelationID(String corrID)
       throws MessageException { this.corrID = corrID; }
  /** @see Message#setCorrelationIDAsBytes */
  public void setCorrelationIDAsBytes(byte bytes[])
       throws MessageException { this.corrID = new String(bytes); }
  /** @see Message#getCorrelationID */
  public String getCorrelationID()
       throws MessageException { return this.corrID; }
  /** @see Message#getInReplyToID */
  public String getInReplyToID()
       throws MessageException { return this.corrID; }
  /** @see Message#getCorrelationIDAsBytes */
  public byte[] getCorrelationIDAsBytes()
       throws MessageException {
    // A null correlation ID stays null rather than becoming an empty array. The bytes use the
    // platform default charset, as does setCorrelationIDAsBytes, so a round trip holds only under
    // the same charset.
    if (corrID == null) return null;
    return corrID.getBytes();
  }
  
  /** @see Message#getReplyTo */
  public Destination getReplyTo()
       throws MessageException { return replyTo; }
  /** @see Message#setReplyTo */
  public void setReplyTo(Destination replyTo)
       throws MessageException { this.replyTo = replyTo; }
  /** @see Message#getDestination */
  public Destination getDestination()
       throws MessageException { return dest; }
  /** @see Message#setDestination */
  public void setDestination(Destination dest)
       throws MessageException { this.dest = dest; }

  /** @see Message#getReplyToAddress */
  public String getReplyToAddress()
       throws MessageException { 
    // The reply-to must be a QueueMA here; a topic or any other Destination makes the cast throw
    // ClassCastException.
    if (replyTo != null)
      return ((QueueMA) replyTo).getQueueName();
    else
      return null;
  }

  /** @see Message#setReplyToAddress */
  public void setReplyToAddress(String s)
       throws MessageException {
    // Null clears the reply-to instead of creating a queue with a null name.
    if (s == null)
      replyTo = null;
    else
      replyTo = new QueueMA(s);
  }

  /** @see Message#getAddress */
  public String getAddress()
       throws MessageException { 
    // The destination must be a QueueMA here, as in getReplyToAddress.
    if (dest != null)
      return ((QueueMA) dest).getQueueName();
    else
      return null;
  }

  /** @see Message#setAddress */
  public void setAddress(String s)
       throws MessageException { dest = new QueueMA(s); }

  /** @see Message#getDeliveryMode */
  public int getDeliveryMode()
       throws MessageException { return dm; }
  /** @see Message#setDeliveryMode */
  public void setDeliveryMode(int deliveryMode)
       throws MessageException { dm = deliveryMode;  }

  /** @see Message#getRedelivered */
  public boolean getRedelivered()
       throws MessageException { return redelivered; }
  /** @see Message#setRedelivered */
  public void setRedelivered(boolean redelivered)
       throws MessageException { this.redelivered = redelivered;  }

  /** @see Message#getType */
  public String getType()
       throws MessageException { return type; }
  /** @see Message#setType */
  public void setType(String messageType)
       throws MessageException { type = messageType; }
  /** @see Message#getExpiration */
  public long getExpiration()
       throws MessageException { return expiration; }
  /** @see Message#setExpiration */
  public void setExpiration(long v)
       throws MessageException { expiration = v; }
  /** @see Message#getPriority */
  public int getPriority()
       throws MessageException { return priority; }
  /** @see Message#setPriority */
  public void setPriority(int v)
       throws MessageException { priority = v; }

  /** @see Message#clearProperties */
  public void clearProperties()
    throws MessageException { props.clear(); }
  /** @see Message#propertyExists */
  public boolean propertyExists(String name)
    throws MessageException { return props.containsKey(name); }

  /** @see Message#getBooleanProperty */
  public boolean getBooleanProperty(String name)
       throws MessageException {
    // A missing property reads as false. A String goes through Boolean.valueOf, so anything but a
    // case-insensitive "true" gives false rather than an error.
    Object obj = getVerifyBooleanProperty(name);
    if (obj instanceof Boolean) return ((Boolean)obj).booleanValue();
    else if (obj instanceof String) return Boolean.valueOf((String) obj).booleanValue();
    else throw new MessageFormatException("Cannot be converted to boolean: "+obj);
  }

  /** @see Message#getByteProperty */
  public byte getByteProperty(String name)
       throws MessageException {
    // Only Byte or String convert, so no wider value is ever narrowed. A missing name throws
    // NumberFormatException.
    Object obj = getVerifyIntegerProperty(name);
    if (obj instanceof Byte) return ((Byte)obj).byteValue();
    else if (obj instanceof String) return Byte.parseByte((String) obj);
    else throw new MessageFormatException("Cannot be converted to byte: "+obj);
  }

  /** @see Message#getShortProperty */
  public short getShortProperty(String name)
       throws MessageException {
    Object obj = getVerifyIntegerProperty(name);
    // Conversion only widens: Byte or Short are accepted, Integer and Long are refused.
    if (obj instanceof Byte) return ((Byte)obj).byteValue();
    else if (obj instanceof Short) return ((Short)obj).shortValue();
    else if (obj instanceof String) return Short.parseShort((String) obj);
    else throw new MessageFormatException("Cannot be converted to short: "+obj);
  }

  /** @see Message#getIntProperty */
  public int getIntProperty(String name) 
       throws MessageException {
    Object obj = getVerifyIntegerProperty(name);
    // Byte, Short and Integer widen to int; a Long is refused.
    if (obj instanceof Byte) return ((Byte)obj).byteValue();
    else if (obj instanceof Short) return ((Short)obj).shortValue();
    else if (obj instanceof Integer) return ((Integer)obj).intValue();
    else if (obj instanceof String) return Integer.parseInt((String) obj);
    else throw new MessageFormatException("Cannot be converted to int: "+obj);
  }

  /** @see Message#getLongProperty */
  public long getLongProperty(String name)
       throws MessageException {
    Object obj = getVerifyIntegerProperty(name);
    // Every integer type widens to long; a Float or Double is refused.
    if (obj instanceof Byte) return ((Byte)obj).byteValue();
    else if (obj instanceof Short) return ((Short)obj).shortValue();
    else if (obj instanceof Integer) return ((Integer)obj).intValue();
    else if (obj instanceof Long) return ((Long)obj).longValue();
    else if (obj instanceof String) return Long.parseLong((String)obj);
    else throw new MessageFormatException("Cannot be converted to long: "+obj);
  }

  /** @see Message#getFloatProperty */
  public float getFloatProperty(String name)
       throws MessageException {
    // Only Float or String convert; a Double is refused rather than rounded. A missing name throws
    // NullPointerException.
    Object obj = getVerifyFloatingPointProperty(name);
    if (obj instanceof Float) return ((Float)obj).floatValue();
    else if (obj instanceof String) return Float.parseFloat((String) obj);
    else throw new MessageFormatException("Cannot be converted to float: "+obj);
  }

  /** @see Message#getDoubleProperty */
  public double getDoubleProperty(String name)
       throws MessageException {
    Object obj = getVerifyFloatingPointProperty(name);
    // Float widens to double; integer types are not accepted here.
    if (obj instanceof Double) return ((Double)obj).doubleValue();
    else if (obj instanceof Float) return ((Float) obj).floatValue();
    else if (obj instanceof String) return Double.parseDouble((String) obj);
    else throw new MessageFormatException("Cannot be converted to double: "+obj);
  }

  /** @see Message#getStringProperty */
  public String getStringProperty(String name)
       throws MessageException {
    // Any stored type becomes its toString form, for example Integer 42 gives "42". Missing names
    // and null values both give null.
    Object value = props.get(name);
    if (value == null) return null;
    return value.toString();
  }

  /** @see Message#getObjectProperty */
  public Object getObjectProperty(String name)
    throws MessageException { return props.get(name); }

  /** @see Message#getPropertyNames */
  public Enumeration getPropertyNames()
    throws MessageException {
    // The enumeration walks the live key set, so adding or removing a property while enumerating
    // makes nextElement throw ConcurrentModificationException.
    return new Enumeration() {
        Iterator iter = props.keySet().iterator();
        public final boolean hasMoreElements() { return iter.hasNext(); }
        public final Object nextElement() { return iter.next(); }
      };
  }

  /** @see Message#setBooleanProperty */
  public void setBooleanProperty(String name, boolean val)
       throws MessageException {
    // The shared Boolean constants are stored instead of new instances.
    props.put(name, (val ? Boolean.TRUE : Boolean.FALSE));
  }
  /** @see Message#setByteProperty */
  public void setByteProperty(String name, byte val)
       throws MessageException {
    props.put(name, new Byte(val));
  }
  /** @see Message#setShortProperty */
  public void setShortProperty(String name, short val)
       throws MessageException {
    props.put(name, new Short(val));
  }
  /** @see Message#setIntProperty */
  public void setIntProperty(String name, int val)
       throws MessageException {
    props.put(name, new Integer(val));
  }
  /** @see Message#setLongProperty */
  public void setLongProperty(String name, long val)
       throws MessageException {
    props.put(name, new Long(val));
  }
  /** @see Message#setFloatProperty */
  public void setFloatProperty(String name, float val)
       throws MessageException {
    props.put(name, new Float(val));
  }
  /** @see Message#setDoubleProperty */
  public void setDoubleProperty(String name, double val)
       throws MessageException {
    props.put(name, new Double(val));
  }
  /** @see Message#setStringProperty */
  public void setStringProperty(String name, String val)
       throws MessageException {
    props.put(name, val);
  }
  /** @see Message#setObjectProperty */
  public void setObjectProperty(String name, Object val)
    throws MessageException {
    // Null is stored under a present key, so propertyExists returns true while the typed getters
    // throw NullPointerException for it. Only the types the getters can convert are accepted.
    if (val == null)
      props.put(name, null);
    else if (val instanceof String ||
	     val instanceof Boolean ||
	     val instanceof Byte ||
	     val instanceof Short ||
	     val instanceof Integer ||
	     val instanceof Long ||
	     val instanceof Float ||
	     val instanceof Double)
      props.put(name, val);
    else throw new MessageFormatException("Unsupported object type: "
					  + val.getClass());
  }

  /** @see Message#acknowledge*/
  public void acknowledge() throws MessageException {
    // With no listener set, acknowledging does nothing.
    if (ackListener != null)
      ackListener.acknowledge(this);
  }
  /** @see Message#clearBody */
  public void clearBody() throws MessageException {}


  /**
   * An AcknowledgementListener is a callback that is notified
   * when a message it was added to is acknowledged.
   */
  public interface AcknowledgementListener extends EventListener {
    public void acknowledge(QAMessage msg) throws MessageException;
  }

  /** set the current AcknowledgementListener */
  public void setAcknowledgementListener(AcknowledgementListener ackListener) {
    this.ackListener = ackListener;
  }

  /** @return the current AcknowledgementListener */
  public AcknowledgementListener getAcknowledgementListener() {
    return ackListener;
  }


  //************************************************************
  // public methods
  //************************************************************
  
  /** the message checks to see if it is readable or not, and if it is not
    * readable will throw a MessageNotReadableException.
    */
  protected void checkIsReadable()
    throws MessageNotReadableException, MessageFormatException {
    // throw the exception if not readable
    if (!readable)
      throw new MessageNotReadableException("Not readable");
  }

  /** the message checks to see if it is writeable or not, and if it is not
    * writeable, will throw a MessageNotWriteableException
    */
  protected void checkIsWriteable()
    throws MessageNotWriteableException {
    if (!writeable)
      throw new MessageNotWriteableException("Not writeable");
  }

  /** @see Message#setReadOnly */
  public void setReadOnly() {
    // The flags are read only by checkIsReadable and checkIsWriteable; the property setters here
    // do not consult them.
    readable = true;
    writeable = false;
  }
  

  /** set the message to be write only
    */
  protected void setWriteOnly() {
    // While write-only, checkIsReadable throws until another state is set.
    readable = false;
    writeable = true;
  }

  /** set the message to be readable and writeable
    */
  protected void setReadableWriteable() {
    readable = true;
    writeable = true;
  }


  /** 
   * Return the value of a property to be read as a boolean.
   * If the property doesn't exist, Boolean.FALSE is returned;
   * a null value throws a NullPointerException.
   */
  public Object getVerifyBooleanProperty(String name) {
    // Unlike the numeric helpers, a missing name is not an error here.
    if (!props.containsKey(name)) return Boolean.FALSE;
    final Object v = props.get(name);
    if (v == null) throw new NullPointerException();
    return v;
  }

  /**
   * Return the value of a property to be read as a floating point number.
   * A missing property or a null value throws a NullPointerException.
   */
  public Object getVerifyFloatingPointProperty (final String name) {
    // A missing name and a null value both throw NullPointerException, so callers cannot tell them
    // apart by exception type.
    if (!props.containsKey(name)) throw new NullPointerException();
    final Object v = props.get(name);
    if (v == null) throw new NullPointerException();
    return v;
  }

  /**
   * Return the value of a property to be read as an integer.
   * A missing property throws a NumberFormatException, a null value
   * a NullPointerException.
   */
  public Object getVerifyIntegerProperty(String name) {
    // A missing name gives NumberFormatException, while a null value gives NullPointerException.
    if (!props.containsKey(name)) throw new NumberFormatException("No such property");
    final Object v = props.get(name);
    if (v == null) throw new NullPointerException();
    return v;
  }

}
