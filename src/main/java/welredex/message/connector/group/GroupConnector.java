package welredex.message.connector.group;

import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.IDInfo;
import welredex.message.connector.ListeningAgent;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.NativeConnection;
import welredex.message.connector.ReceiveListener;
import welredex.message.connector.ReceivedMessage;
import welredex.message.connector.SendingAgent;
import welredex.message.connector.StatusAgent;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qa.QAMessageHelper;
import welredex.message.server.ServerConfigProperties;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * MessageGateway group connector. This connector can have multiple recipients
 * that will be sent to.
 */
public class GroupConnector
    implements welredex.message.connector.NativeConnection, SendingAgent, welredex.message.connector.ListeningAgent, ServerConfigProperties, MessageResources.Keys {

  /**
   * LinkedHashSet keeps listeners in the order they were registered and ignores a second
   * registration of the same listener.
   */
  private Set/*ReceiveListener*/ listeners;
  private Vector groupAddrs;  
  protected GatewayComponentFactory gwFactory ;
  private QAMessageFactory msgFactory;
  public GroupConnector() {
    listeners = new LinkedHashSet();
  }

  public void initialize(GatewayComponentFactory gwFactory, Properties params)
      throws GatewayInitializationException {

    this.gwFactory = gwFactory;
    msgFactory = gwFactory.createMessageFactory();
    initializeGroupAddresses(params);
  }

  public void close() throws GatewayException{
  }

  public SendingAgent createSendingAgent(){
    return this;
  }

  /**
   * Callers must handle a null status agent.
   */
  public StatusAgent createStatusAgent() {
    return null; // no status agent for group connector
  }

  public ListeningAgent createListeningAgent() {
    return this; 
  }

  // responsibility of sending agent
  public MessageInfo send(QAMessage message)
      throws QAMessageException, StatusResult, GatewayException {
    
    //
    // Convert QAMessage address to QAAddress
    // Address MUST be not null..?
    //
    QAAddress msgAddr = null;
    // The address has the form "session\native", where a doubled backslash stands for a literal
    // one in the session part. For example, a\\b\c gives session a\b and native c.
    String addr = message.getAddress();
    if (addr != null) {
      // The scan below skips doubled pairs and stops at the first single backslash. A pair at the
      // very end leaves no delimiter at all.
      int ndx = addr.indexOf('\\');
      if (ndx == -1) {
        msgAddr = new QAAddress(addr);
      } else {
        int ndxT = addr.indexOf("\\\\");
        if (ndxT != -1) {
          if (ndxT == ndx) {
            while (true) {
              if (ndxT+2 >= addr.length()) {
              ndx = ndxT = -1;
              break;
              }
              ndx = addr.indexOf('\\', ndxT+2);
              ndxT = addr.indexOf("\\\\", ndxT+2);
              if (ndx == -1 || ndxT == -1) {
                break;
              } else if (ndxT != ndx) { // undoubled delim
                break;
              }
            } // end while
          }
        }
        if (ndx == -1) {
          // if there arent any non-doubled delimiters simply shortcut and
          // create the address. Remove any doubled delimiters
          msgAddr = new QAAddress(addr.replaceAll("\\\\\\\\","\\\\"));
        } else if (ndx == 0) {
          // if there is a '\\address', it implies a nativeAddress without
          // a session name.
          msgAddr = new QAAddress("",addr.substring(1));
        } else {
          // Only the session part is unescaped; the native part is taken as written.
          msgAddr = new QAAddress(addr.substring(0, ndx).
              replaceAll("\\\\\\\\","\\\\"),
              addr.substring(ndx+1, addr.length()));
        }
      }
    } else {
      msgAddr = null;
    }
    IDInfo msgIdInfo = new IDInfo(message.getMessageID());
    IDInfo replyIdInfo = new IDInfo(message.getInReplyToID());

    Iterator it = groupAddrs.iterator();
    while (it.hasNext()) {
      // Each member gets its own copy, so setting its address does not affect the other members'
      // copies.
      QAMessage copiedMsg = 
        QAMessageHelper.cloneMessage(message,msgFactory,null); 
      QAAddress dest = (QAAddress) it.next();
      QAAddress to;
      String nativeAddr = dest.getNativeAddress();
      // Members configured without a native address take the native address parsed from the
      // incoming message, or none when the message has no address.
      if (null == nativeAddr || nativeAddr.trim().length() == 0) {
        to = new QAAddress(dest.getAddress(),(msgAddr == null) ? null : msgAddr.getNativeAddress());
      } else {
        to = dest;
      }
      copiedMsg.setAddress(to.toString());
      // Every copy carries the original message id and in-reply-to id. A listener exception stops
      // delivery to the remaining members and listeners.
      ReceivedMessage msg = new ReceivedMessage(copiedMsg, msgIdInfo, replyIdInfo);
      Iterator listenerIt = listeners.iterator();
      while (listenerIt.hasNext()) {
          ReceiveListener listener = (ReceiveListener) listenerIt.next();
          listener.onReceive(msg); 
    }
    }
        
    // The reported status is MESSAGE_FORWARDED once every member copy has been handed to every
    // listener.
    return gwFactory.createMessageInfo(message, msgIdInfo,
                                                 new StatusResult(StatusCodes.MESSAGE_FORWARDED,0L));
  }

  public void initialize(GatewayComponentFactory gwFactory, Properties params,
                         NativeConnection fwdConnector)
                         throws GatewayInitializationException{
    // NO FORWARDER
  }

  public void addReceiveListener(ReceiveListener listener) {
    listeners.add(listener);
  }

  public void removeReceiveListener(ReceiveListener listener) {
    listeners.remove(listener);
  }

  /**
   * If the connector uses an up-call method for it processing, it will have be started when this method is called.
   */
  public void start() {
    // Group connector does not have its own up-call method
  }

  /**
   * Stop up-call.
   */
  public void stop() {
    // Group connector does not have its own up-call method
  }

  /**
   * groupAddrs only exists after initialize, so this must not be called before it.
   */
  protected void addAddress(QAAddress qaaddr) {
    groupAddrs.add(qaaddr);
  }
  
  private void onReceive(ReceivedMessage msg) throws GatewayException{
    Iterator iter = listeners.iterator();
    while (iter.hasNext()) {
      ReceiveListener listener = (ReceiveListener) iter.next();
      listener.onReceive(msg);
    }
  }
  
  /**
   * The member address is the part of the property name after the prefix; the property value is
   * ignored. The order of members follows the Properties enumeration, not the file.
   */
  private void initializeGroupAddresses(Properties params) {
    groupAddrs = new Vector();
    Enumeration names = params.propertyNames();
    while ( names.hasMoreElements() ) {
      String name = (String)names.nextElement();
      // For example, "welredex.qa.member.sess\node" adds session "sess" with native "node",
      // parsed by the same rules as in send.
      if ( name.startsWith("welredex.qa.member.") ) {
        String rhs = name.substring("welredex.qa.member.".length());
        QAAddress member;
        if (rhs != null) {
          int ndx = rhs.indexOf('\\');
          if (ndx == -1) {
            member = new QAAddress(rhs);
          } else {
            int ndxT = rhs.indexOf("\\\\");
            if (ndxT != -1) {
              if (ndxT == ndx) {
                while (true) {
                  if (ndxT+2 >= rhs.length()) {
                  ndx = ndxT = -1;
                  break;
                  }
                  ndx = rhs.indexOf('\\', ndxT+2);
                  ndxT = rhs.indexOf("\\\\", ndxT+2);
                  if (ndx == -1 || ndxT == -1) {
                    break;
                  } else if (ndxT != ndx) { // undoubled delim
                    break;
                  }
                } // end while
              }
            }
            if (ndx == -1) {
              // if there arent any non-doubled delimiters simply shortcut and
              // create the address. Remove any doubled delimiters
              member = new QAAddress(rhs.replaceAll("\\\\\\\\","\\\\"));
            } else if (ndx == 0) {
              // if there is a '\\address', it implies a nativeAddress without
              // a session name.
              member = new QAAddress("",rhs.substring(1));
            } else {
              member = new QAAddress(rhs.substring(0, ndx).
                  replaceAll("\\\\\\\\","\\\\"),
                  rhs.substring(ndx+1, rhs.length()));
            }
          }
        } else {
          member = null;
        }
        addAddress(member);
      }
    }    
  }
}
