package welredex.message.msg;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 
 * This class implements the logic for a temporary topic.
 *
 **/
public class TemporaryTopicMA extends TopicMA implements TemporaryTopic {  

  private Context destContext;

  TemporaryTopicMA(String name, Context destContext) {
    super(name);
    this.destContext = destContext;
  }

  /** @see TemporaryTopic#delete */
  public void delete() throws MessageException {
    // The topic is already deleted or was built without a context, so there is nothing to unbind.
    if (destContext == null) return;
    // when one is deleted, one removes the binding from the context
    try {
      destContext.unbind(name);
      destContext = null;
    } catch (NamingException e) {
      throw new MessageException(e.getMessage());
    } finally {
      // The context is cleared even on failure, so unbind is tried only once.
      destContext = null;
    }
  }

  /** will delete this temporary topic */
  protected void finalize() throws Throwable {
    delete();
  }

  public String toString() {
    return  new StringBuffer("$T").append(name).toString();
  }
  
}
