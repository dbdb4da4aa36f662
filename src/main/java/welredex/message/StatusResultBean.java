/*
 * Holds one stored status record as a serializable bean: address, time, message id, status code,
 * raw property bytes and an optional nested MessageInfoBean. The text itself is not stored. Each
 * getMessage call loads the resource bundle named by msgResource and looks up msgKey. When args is
 * non-empty, it splits args on commas and fills the pattern with MessageFormat. toString lists the
 * fields along with that text rendered in the default locale.
 */
package welredex.message;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class StatusResultBean implements Serializable
{
  private String          address;
  private Timestamp       statusTime;
  private String          msgId;
  private int             statusCode;
  private String          msgResource;
  private String          msgKey;
  /**
   * Comma-separated message arguments; each piece becomes one String argument, so a value cannot
   * itself contain a comma.
   */
  private String          args;
  /**
   * The array is stored and returned as the same object, so a change made by any holder is seen by
   * all.
   */
  private byte []         properties;
  private MessageInfoBean msgInfo;


  public void setAddress( String address )
  {
    this.address = address;
  }


  public String getAddress()
  {
    return address;
  }


  public void setStatusTime( Timestamp statusTime )
  {
    this.statusTime = statusTime;
  }


  public Timestamp getStatusTime()
  {
    return statusTime;
  }


  public void setMsgId( String msgId )
  {
    this.msgId = msgId;
  }


  public String getMsgId()
  {
    return msgId;
  }


  public void setStatusCode( int statusCode )
  {
    this.statusCode = statusCode;
  }


  public int getStatusCode()
  {
    return statusCode;
  }


  public void setMsgResource( String msgResource )
  {
    this.msgResource = msgResource;
  }


  public String getMsgResource()
  {
    return msgResource;
  }


  public void setMsgKey( String msgKey )
  {
    this.msgKey = msgKey;
  }


  public String getMsgKey()
  {
    return msgKey;
  }


  public void setArgs( String args )
  {
    this.args = args;
  }


  public String getArgs()
  {
    return args;
  }


  public void setProperties( byte [] properties )
  {
    this.properties = properties;
  }


  public byte [] getProperties()
  {
    return properties;
  }


  public MessageInfoBean getMessageInfo()
  {
    return msgInfo;
  }


  public void setMessageInfo( MessageInfoBean msgInfo )
  {
    this.msgInfo = msgInfo;
  }


  /**
   * Formats the same way as the public overloads, but against a bundle the caller already has.
   */
  private String getMessage( ResourceBundle rb )
  {
    String msg = rb.getObject( msgKey ).toString();

    if( args == null || args.length() == 0 )
      return msg;

    // StringTokenizer skips empty pieces and keeps spaces, so "a,,b" yields two arguments and "a,
    // b" yields " b" as the second.
    StringTokenizer tokens = new StringTokenizer( args, "," );
    int n = tokens.countTokens();
    Object [] v = new Object[n];


    for( int i = 0; tokens.hasMoreTokens() && i < n; i++ )
      v[i] = tokens.nextToken();

    // Example: pattern "Job {0} failed on {1}" with args "42,disk" gives "Job 42 failed on disk";
    // since every argument is a String, an element such as {0,number} makes MessageFormat throw.
    return MessageFormat.format( msg, v );
  }


  public String getMessage()
  {
    // With no resource name there is no text, so null is returned before msgKey or args are read.
    if( msgResource == null )
      return null;

    // Loads the bundle with the default locale; a missing bundle or key makes ResourceBundle throw
    // MissingResourceException, which reaches the caller.
    ResourceBundle rb = ResourceBundle.getBundle( msgResource );
    String msg = rb.getObject( msgKey ).toString();

    String formattedMsg;
    if( args == null || args.length() == 0 )
    {
      // Without arguments the pattern is returned as written, so quotes and braces in it are not
      // processed by MessageFormat.
      formattedMsg = msg;
    }
    else
    {
      StringTokenizer tokens = new StringTokenizer( args, "," );
      int n = tokens.countTokens();
      Object [] v = new Object[n];

      for( int i = 0; tokens.hasMoreTokens() && i < n; i++ )
        v[i] = tokens.nextToken();

      formattedMsg = MessageFormat.format( msg, v );
    }
    return formattedMsg;
  }


  public String getMessage( Locale locale )
  {
    if( msgResource == null )
      return null;

    // Looks up the bundle for the given locale through ResourceBundle's usual fallback chain; the
    // rest matches getMessage().
    ResourceBundle rb = ResourceBundle.getBundle( msgResource, locale );
    String msg = rb.getObject( msgKey ).toString();

    String formattedMsg;
    if( args == null || args.length() == 0 )
    {
      formattedMsg = msg;
    }
    else
    {
      StringTokenizer tokens = new StringTokenizer( args, "," );
      int n = tokens.countTokens();
      Object [] v = new Object[n];


      for( int i = 0; tokens.hasMoreTokens() && i < n; i++ )
        v[i] = tokens.nextToken();

      formattedMsg = MessageFormat.format( msg, v );
    }
    return formattedMsg;
  }


  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("Message ID: ");
    sb.append(msgId);
    sb.append('\n');

    sb.append("Address: ");
    sb.append(address);
    sb.append('\n');

    sb.append("StatusTime: ");
    sb.append(statusTime);
    sb.append('\n');

    sb.append("StatusCode: ");
    sb.append(statusCode);
    sb.append('\n');

    sb.append("Message: ");
    // The text is rendered through getMessage(), so a missing bundle or key makes toString throw.
    sb.append(getMessage());
    sb.append('\n');

    if (msgInfo != null) {
      sb.append("MessageInfo: ");
      sb.append('\n');
      sb.append(msgInfo.toString());
      sb.append('\n');
    }

    return sb.toString();
  }
}
