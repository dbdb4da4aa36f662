/*
 * Serializable data holder with a getter and setter pair per field and no checks, so nulls and any
 * numbers are stored as given, and every field starts as null or 0. Its only logic is toString,
 * which builds a readable multi-line dump of the fields.
 */
package welredex.message;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * What a connector records about a message that it sent or received: its ids, type, expiry
 * and addresses.
 */
public class MessageInfoBean implements Serializable
{
  private String id;
  private String parentID;
  private String nativeID;
  private String inReplyToID;
  private int size;
  private int messageType;
  private Timestamp expireTime;
  private String toAddress;
  private String replyToAddress;
  private String fromAddress;
  private String originalToAddress;

  /**
   * The JavaBeans introspector keeps a name whose first two letters are capitals unchanged, so
   * this property is named "ID" and not "id"; the same rule gives parentID, nativeID and
   * inReplyToID from their accessors.
   */
  public String getID() { return id; }
  public void setID( String id ) { this.id = id; }

  public String getParentID() { return parentID; }
  public void setParentID( String parentID ) { this.parentID = parentID; }

  public String getNativeID() { return nativeID; }
  public void setNativeID( String nativeID ) { this.nativeID = nativeID; }

  public String getInReplyToID() { return inReplyToID; }
  public void setInReplyToID( String inReplyToID ) { this.inReplyToID = inReplyToID; }

  public int getSize() { return size; }
  public void setSize( int size ) { this.size = size; }

  public int getMessageType() { return messageType; }
  public void setMessageType( int messageType ) { this.messageType = messageType; }

  /**
   * The Timestamp is kept by reference, so changing that object after the set changes this bean as
   * well.
   */
  public Timestamp getExpireTime() { return expireTime; }
  public void setExpireTime( Timestamp expireTime ) { this.expireTime = expireTime; }

  public String getToAddress() { return toAddress; }
  public void setToAddress( String toAddress ) { this.toAddress = toAddress; }

  public String getReplyToAddress() { return replyToAddress; }
  public void setReplyToAddress( String replyToAddress ) { this.replyToAddress = replyToAddress; }

  public String getFromAddress() { return fromAddress; }
  public void setFromAddress( String fromAddress ) { this.fromAddress = fromAddress; }

  public String getOriginalToAddress() { return originalToAddress; }
  public void setOriginalToAddress( String originalToAddress ) { this.originalToAddress = originalToAddress; }

  /**
   * Writes ten lines of "Label: value", each ended by a newline; a null field appears as the word
   * null, because StringBuffer.append prints a null String that way.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "ID: " ).append( id ).append( '\n' );
    sb.append( "ParentID: " ).append( parentID ).append( '\n' );
    sb.append( "NativeID: " ).append( nativeID ).append( '\n' );
    sb.append( "InReplyToID: " ).append( inReplyToID ).append( '\n' );
    sb.append( "MessageType: " ).append( messageType ).append( '\n' );
    sb.append( "ExpireTime: " ).append( expireTime ).append( '\n' );
    sb.append( "ToAddress: " ).append( toAddress ).append( '\n' );
    sb.append( "ReplyToAddress: " ).append( replyToAddress ).append( '\n' );
    sb.append( "FromAddress: " ).append( fromAddress ).append( '\n' );
    sb.append( "OriginalToAddress: " ).append( originalToAddress ).append( '\n' );
    return sb.toString();
  }
}
