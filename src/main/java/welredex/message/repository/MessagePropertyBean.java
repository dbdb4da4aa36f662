/*
 * Holds one recorded message property as three unchecked strings: the message id, the property
 * name and the value. The value's type is not kept here; only its text form is.
 */
package welredex.message.repository;

/**
 * One recorded message property (ml_qa_repository_props), its value as text.
 */
public class MessagePropertyBean
{
  private String msgId;
  private String name;
  private String value;

  public MessagePropertyBean() {}

  public String getMsgId() { return msgId; }
  public void setMsgId(String msgId) { this.msgId = msgId; }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
