package welredex.message.msg;

/**
 * Queue
 *
 */
public
class QueueMA extends DestinationMA implements Queue {

  /** 
   * Create the queue name
   * @param name the destination name
   */
  QueueMA(String name) {
    super(name);
  }


  //************************************************************
  // Queue Methods
  //************************************************************

  /** @see Queue#getQueueName */
  public String getQueueName() throws MessageException{
    return name;
  }

  /**
   * return abbreviated string - queue name is prefixed with a Q
   */
  public String toString() {
    // For example, queue "orders" prints as "Qorders".
    return new StringBuffer("Q").append(name).toString();
  }
  
}
