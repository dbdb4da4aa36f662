package welredex.message.msg;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * This class implements the logic for a temporary queue.
 *
 */
public class TemporaryQueueMA extends QueueMA implements TemporaryQueue {  

  //************************************************************
  // instance variables
  //************************************************************

  /* reference to destination context to be able to delete myself */
  private Context destContext;

  //************************************************************
  // Constructors
  //************************************************************

  /** construct a TemporaryQueueMA with a name
    * @param name the queue name
    * @param destContext the destination context to delete myself
    */
  TemporaryQueueMA(String name, Context destContext) {
    super(name);
    this.destContext = destContext;
  }

  //************************************************************
  // public methods
  //************************************************************

  /** @see TemporaryQueue#delete */
  public void delete() throws MessageException {
    // when one is deleted, one removes the binding from the context
    if (destContext == null) return;
    try {
      // Unbinding uses the queue name, the key under which the context looks this destination up.
      destContext.unbind(name);
      destContext = null;
    } catch (NamingException e) {
      throw new MessageException(e.getMessage());
    } finally {
      // The context is cleared even when unbind fails, so at most one unbind is tried. A later
      // delete call or finalize then returns at once.
      destContext = null;
    }
  }

  /** will delete this temporary queue */
  protected void finalize() throws Throwable {
    // This deletes on garbage collection; the JVM ignores any exception thrown from finalize.
    delete();
  }

  public String toString() {
    // For example, "tmp1" prints as "$Qtmp1".
    return  new StringBuffer("$Q").append(name).toString();
  }
  
}
