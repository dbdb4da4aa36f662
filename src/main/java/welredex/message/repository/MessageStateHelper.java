/*
 * Turns a numeric message state into its localized name, passing unknown codes such as 20 as text
 * to the UNKNOWN_STATE message.
 */
package welredex.message.repository;

import welredex.message.MessageResources;

public class MessageStateHelper implements MessageState, MessageResources.Keys
{
  public static String stateToString(int msgState)
  {
    switch (msgState)
    {
      case 1:  return PENDING.toString();
      case 10: return RECEIVING.toString();
      case 30: return EXPIRED.toString();
      case 40: return CANCELLED.toString();
      case 50: return UNRECEIVABLE.toString();
      case 60: return RECEIVED.toString();
      default: return UNKNOWN_STATE.toString(msgState+"");
    }
  }
}
