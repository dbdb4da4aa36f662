package welredex.message;

/**
 * Names of the message properties that the server and the connectors set and read, all with
 * the prefix "ias_" (ias_ToAddress, ias_ReplyToAddress, ias_Originator, ias_MessageType,
 * ias_StatusReportFrequency, ias_ServerPassword, ...). The code uses the names themselves.
 */
public interface MessageProperties
{
}
