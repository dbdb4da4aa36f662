package welredex.message.qa;

/**
 * How received messages are acknowledged: 0 automatically, as soon as they are received; 1
 * explicitly, only through acknowledge(). The code uses the numbers themselves.
 */
public interface AcknowledgementMode
{
}
