/*
 * Topic destination that reports its inherited name as the topic name and prints it prefixed with
 * "T".
 */
package welredex.message.msg;

public class TopicMA extends DestinationMA implements Topic
{
    TopicMA(String topic)
    {
        super(topic);
    }

    public String getTopicName() throws MessageException
    {
        return name;
    }

    public String toString()
    {
        return new StringBuffer("T").append(name).toString();
    }
}
