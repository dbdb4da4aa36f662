/*
 * Sends a QA message through the JMS native connection: it converts the message with the
 * connection's sending session, finds and parses the native target address, sets addressing
 * properties and the reply-to destination, then hands the JMS message to the native connection.
 * Conversion and property failures become StatusResult errors, and a general JMS failure also
 * disconnects the connection. After sending, the JMS message ID is wrapped in the returned
 * MessageInfo.
 */
package welredex.message.connector.jms;

import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.IDInfo;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.SendingAgent;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageHelper;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

public class SendingAgentJMS extends AgentJMS implements SendingAgent, MessageResources.Keys {

    public void close() {
        // Nothing to do.
    }

    public MessageInfo send(QAMessage message) throws QAMessageException, StatusResult {
        // Checked before the sending session is fetched and the message is converted.
        nativeConn.checkConnected();
        JMSSession session = nativeConn.getSendingSession();
        Message jMessage;
        QAAddress address;
        try {
            // The session is passed in because its create*Message methods build the JMS message.
            jMessage = JMSMessageConversionHelper.toJMSMessage(message, session);
            // Find the native address.
            address = QAMessageHelper.getAddressing(message, "ias_ToAddress");
            String nativeAddress = (address == null ? null : address.getNativeAddress());
            // A missing or empty native target address is reported as ADDRESS_ERROR before any
            // parsing.
            if (nativeAddress == null || nativeAddress.length() == 0) {
                throw new StatusResult(StatusCodes.ADDRESS_ERROR,
                                              0,
                                              NATIVE_ADDR_NOT_SPECIFIED.toLocalizable());
            }
            // Parse the native address.
            // The first single backslash splits it in two parts; a doubled backslash is an escaped one.
            if (nativeAddress != null) {
                int slash = nativeAddress.indexOf('\\');
                if (slash == -1) {
                    address = new QAAddress(nativeAddress);
                }
                else {
                    int doubleSlash = nativeAddress.indexOf("\\\\");
                    // When the first backslash starts a doubled pair, the loop skips that pair and
                    // scans past it until it finds a single backslash or runs out. Example: for
                    // a\\b\c the pair at index 1 is skipped and slash becomes 4.
                    if (doubleSlash != -1 && doubleSlash == slash) {
                        do {
                            // A pair at the very end leaves nothing to scan, so the address is
                            // treated as having no separator.
                            if (doubleSlash + 2 >= nativeAddress.length()) {
                                slash = -1;
                                doubleSlash = -1;
                            }
                            else {
                                slash = nativeAddress.indexOf('\\', doubleSlash + 2);
                                doubleSlash = nativeAddress.indexOf("\\\\", doubleSlash + 2);
                            }
                        } while (slash != -1 && doubleSlash != -1 && doubleSlash == slash);
                    }
                    if (slash == -1) {
                        // Allow for escaped backslashes.
                        nativeAddress = nativeAddress.replaceAll("\\\\\\\\", "\\\\");
                        address = new QAAddress(nativeAddress);
                    }
                    else {
                        if (slash == 0) {
                            // A leading separator gives an empty first part; for \x the parts are
                            // empty and x.
                            address = new QAAddress("", nativeAddress.substring(1));
                        }
                        else {
                            // Only the first part is unescaped; for a\\b\c the parts are a\b and
                            // c, and the text after the separator is kept as written.
                            address = new QAAddress(
                                              // Allow for escaped backslashes.
                                              nativeAddress.substring(0, slash).replaceAll("\\\\\\\\", "\\\\"),
                                              nativeAddress.substring(slash + 1, nativeAddress.length()));
                        }
                    }
                }
            }
            else {
                address = null;
            }
            // Set optional native address properties.
            String targetAddress = address.getNativeAddress();
            if (targetAddress != null) {
                jMessage.setStringProperty("ias_ToAddress", targetAddress);
            }
            Destination replyToQueue = nativeConn.getReplyToDest();
            if (replyToQueue != null) {
                jMessage.setJMSReplyTo(replyToQueue);
            }
            QAAddress replyToAddr = QAMessageHelper.getAddressing(message, "ias_ReplyToAddress");
            if (replyToAddr != null) {
                jMessage.setStringProperty("ias_ReplyToAddress", replyToAddr.toString());
            }
        }
        catch (MessageFormatException mfe) {
            // MessageFormatException is caught before its superclass JMSException, so format
            // problems report MALFORMED_MESSAGE and leave the connection connected.
            throw new StatusResult(StatusCodes.MALFORMED_MESSAGE,
                                          0,
                                          MALFORMED_MSG.toLocalizable(),
                                          mfe);
        }
        catch (JMSException jmse) {
            // Any other JMS failure is treated as a connection problem: the connection is
            // disconnected before SERVICE_UNAVAILABLE is reported.
            nativeConn.disconnect();
            throw new StatusResult(StatusCodes.SERVICE_UNAVAILABLE,
                                          0,
                                          SEND_PROB.toLocalizable(jmse.getMessage()),
                                          jmse);
        }
        logger.debug(JMS_SEND, address.toString());
        nativeConn.send(address.getAddress(), jMessage);
        // Report the message as sent.
        String nativeMsgID;
        try {
            // Read after the send, since a JMS provider assigns the message ID when the message is
            // sent.
            nativeMsgID = jMessage.getJMSMessageID();
        }
        catch (JMSException jmse) {
            throw new StatusResult(StatusCodes.INTERNAL_SERVER_ERROR,
                                          0,
                                          jmse);
        }
        return gwFactory.createMessageInfo(message,
                                           new IDInfo(nativeMsgID),
                                           new StatusResult(StatusCodes.MESSAGE_SENT, 0));
    }
}
