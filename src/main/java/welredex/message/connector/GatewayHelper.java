package welredex.message.connector;

import welredex.common.Logger;
import welredex.common.StringUtils;
import welredex.message.MessageDirection;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Shared connector settings read once from the connector properties, plus helpers for reply
 * linking, status recording and address restriction.
 */
public class GatewayHelper implements GatewayParameterNames,
                                               MessageResources.Keys,
                                               MessageDirection {

    private GatewayComponentFactory gwFactory;
    private boolean gatewayToGatewayMessagingAllowed;
    private String originator;
    private QAAddress defaultDest;
    private QAAddress incomingAddr;
    private String myDomain;
    private String gatewayName;
    private Logger logger;
    private Set restrictedStrings;

    /**
     * Reads every setting from pProperties once; the getters below return these values and nothing
     * rereads the properties.
     */
    public GatewayHelper(GatewayComponentFactory pGwFactory, Properties pProperties) throws GatewayInitializationException {
        gwFactory = pGwFactory;
        logger = pGwFactory.createLogger();
        // The factory's own set of open connector addresses, so connectors opened later count too.
        restrictedStrings = pGwFactory.getLiveConnectors();

        String onOffStr = pProperties.getProperty(GW_TO_GW_MSG_ALLOWED);
        // Only an absent key or "true" in any letter case enables connector-to-connector
        // messaging; every other value, including "on", disables it.
        if (onOffStr == null || onOffStr.toLowerCase().equals("true")) {
            gatewayToGatewayMessagingAllowed = true;
        } else {
            gatewayToGatewayMessagingAllowed = false;
        }

        originator = pProperties.getProperty(ENV_QUEUE);

        // Set default destination if it exists
        String defaultDestText = pProperties.getProperty(DEFAULT_INCOMING_ADDRESS, null);
        if (defaultDestText != null) {
            // Address text is either a bare address or repository and queue split by the first
            // single backslash. A doubled backslash stands for one literal backslash. For example,
            // the characters a\\b\q give repository a\b and queue q.
            int firstBackslashIndex = defaultDestText.indexOf('\\');
            if (firstBackslashIndex == -1) {
                defaultDest = new QAAddress(defaultDestText);
            } else {
                // See which comes first: "\\" or "\"
                int index = defaultDestText.indexOf("\\\\");
                // Scanning is needed only when the first backslash starts a doubled pair.
                // Otherwise that backslash is already the separator.
                if (index != -1 && index == firstBackslashIndex) {
                    // "\\" comes first: skip escaped backslashes until a single "\" is found
                    do {
                        // A doubled pair at the very end leaves nothing after it, so the text has
                        // no separator.
                        if (index + 2 >= defaultDestText.length()) {
                            // We've run out of string, so there is no separator
                            firstBackslashIndex = -1;
                            index = -1;
                        } else {
                            firstBackslashIndex = defaultDestText.indexOf('\\', index + 2);
                            index = defaultDestText.indexOf("\\\\", index + 2);
                        }
                    } while (firstBackslashIndex != -1 && index != -1 && index == firstBackslashIndex);
                }
                // With no separator, the whole text becomes one address with each doubled
                // backslash collapsed. For example, a\\b gives a\b.
                if (firstBackslashIndex == -1) {
                    defaultDest = new QAAddress(defaultDestText.replaceAll("\\\\\\\\", "\\\\"));
                } else if (firstBackslashIndex == 0) { // It's a queue with no repository
                    // A leading separator gives an empty repository, so \q means queue q alone.
                    defaultDest = new QAAddress("", defaultDestText.substring(1));
                } else {
                    // Only the repository part has doubled backslashes collapsed; the queue part
                    // is passed on unchanged.
                    defaultDest = new QAAddress(defaultDestText.substring(0, firstBackslashIndex).replaceAll("\\\\\\\\", "\\\\"), defaultDestText.substring(firstBackslashIndex + 1, defaultDestText.length()));
                }
            }
        } else {
            defaultDest = null;
        }

        // Now do the same for incoming queue
        defaultDestText = pProperties.getProperty(INCOMING_ADDRESS, null);
        // Same parsing rules as the default address above.
        if (defaultDestText != null) {
            int firstBackslashIndex = defaultDestText.indexOf('\\');
            if (firstBackslashIndex == -1) {
                incomingAddr = new QAAddress(defaultDestText);
            } else {
                // See which comes first: "\\" or "\"
                int index = defaultDestText.indexOf("\\\\");
                if (index != -1 && index == firstBackslashIndex) {
                    // "\\" comes first: skip escaped backslashes until a single "\" is found
                    do {
                        if (index + 2 >= defaultDestText.length()) {
                            // We've run out of string, so there is no separator
                            firstBackslashIndex = -1;
                            index = -1;
                        } else {
                            firstBackslashIndex = defaultDestText.indexOf('\\', index + 2);
                            index = defaultDestText.indexOf("\\\\", index + 2);
                        }
                    } while (firstBackslashIndex != -1 && index != -1 && index == firstBackslashIndex);
                }
                if (firstBackslashIndex == -1) {
                    incomingAddr = new QAAddress(defaultDestText.replaceAll("\\\\\\\\", "\\\\"));
                } else if (firstBackslashIndex == 0) { // It's a queue with no repository
                    incomingAddr = new QAAddress("", defaultDestText.substring(1));
                } else {
                    incomingAddr = new QAAddress(defaultDestText.substring(0, firstBackslashIndex).replaceAll("\\\\\\\\", "\\\\"), defaultDestText.substring(firstBackslashIndex + 1, defaultDestText.length()));
                }
            }
        } else {
            incomingAddr = null;
        }

        gatewayName = pProperties.getProperty(ENV_ID);

        // Without a configured domain, the local host name is used, then "localhost" if that
        // cannot be resolved.
        myDomain = pProperties.getProperty( MY_DOMAIN);
        if( myDomain == null)
            try {
                myDomain = InetAddress.getLocalHost().getHostName();
            } catch( UnknownHostException exception) {
                myDomain = "localhost";
            }
    }

    /**
     * Finds the stored info of the message being replied to, preferring the reply ID in the
     * message over the native reply ID. Finding nothing leaves the info null, so the message is
     * marked as coming from this connector.
     */
    public void prepareMessage(ReceivedMessage pRcvdMessage, MessageInfoStore pInfoStore) throws QAMessageException, GatewayException {
        // Try to get the original info using parent's id or native address info
        MessageInfo replyToInfo = null;
        String replyToID = pRcvdMessage.getMessage().getInReplyToID();
        if (replyToID != null) {
            replyToInfo = pInfoStore.retrieve(replyToID, 1);
        } else {
            IDInfo in_reply_to = pRcvdMessage.getInReplyToNativeID();
            if (in_reply_to != null) {
                replyToInfo = pInfoStore.retrieve(in_reply_to, 1);
            }
        }

        // Go to the version that takes MessageInfo
        prepareMessage(pRcvdMessage, replyToInfo);
    }

    /**
     * A known original address becomes the reply-to address. Otherwise the message is marked with
     * this connector's ID as originator.
     */
    public void prepareMessage(ReceivedMessage pRcvdMessage, MessageInfo pInfo) throws QAMessageException {
        QAMessage message = pRcvdMessage.getMessage();
        if (pInfo != null) {
            QAAddress addr = pInfo.getOriginalAddress();
            if (addr != null) {
                // Both sides are constant strings, so only the setReplyToAddress branch ever runs.
                if ("ias_ReplyToAddress".equals("ias_ToAddress")) {
                    message.setAddress(addr.toString());
                } else if ("ias_ReplyToAddress".equals("ias_ReplyToAddress")) {
                    message.setReplyToAddress(addr.toString());
                } else {
                    message.setStringProperty("ias_ReplyToAddress", addr.toString());
                }
            } else {
                // We don't have a store or we did not find the data so reply to the sender
                message.setStringProperty("ias_Originator", getConnectorId());
                // pInfo is non-null here, so the parent ID is linked only when the message has no
                // reply ID of its own.
                if (pInfo != null && message.getInReplyToID() == null) {
                    // Link the reply to the original message
                    message.setInReplyToID(pInfo.getParentID());
                }
            }
        } else {
            // We don't have a store or we did not find the data so reply to the sender
            message.setStringProperty("ias_Originator", getConnectorId());
            if (pInfo != null && message.getInReplyToID() == null) {
                // Link the reply to the original message
                message.setInReplyToID(pInfo.getParentID());
            }
        }
    }

    /**
     * Exact string membership in the addresses of the open connectors. When connector-to-connector
     * messaging is allowed this always returns false.
     */
    public boolean isRestrictedAddress(String pAddress) {
        if (gatewayToGatewayMessagingAllowed) {
            return false;
        } else {
            return restrictedStrings.contains(pAddress);
        }
    }

    /**
     * Records pStatus for pMessage. An entry found in pLookUpIn is updated; otherwise a new entry
     * is built and added to pLookUpIn. Failing to read the message ID counts as not found. Failing
     * the lookup or building the new entry logs the error and changes nothing.
     */
    public void setMessageStatus(MessageInfoStore pStore, QAMessage pMessage, StatusResult pStatus, int pLookUpIn) {
            String messageID;
            try {
                messageID = pMessage.getMessageID();
            } catch (QAMessageException e) {
                logger.error(e);
                messageID = null;
            }
            MessageInfo info = null;
            if (messageID != null) {
                try {
                    info = pStore.retrieve(messageID, pLookUpIn);
                } catch (GatewayException e) {
                    logger.error(e);
                    return;
                }
            }

            if (info == null) {
                try {
                    info = gwFactory.createMessageInfo(pMessage, null, pStatus);
                } catch (StatusResult e) {
                    logger.error(e);
                    return;
                }
                try {
                    pStore.add(info, pLookUpIn);
                } catch (GatewayException e) {
                    logger.error(e);
                }
            } else {
                info.setLastKnownStatus(pStatus);
                try {
                    pStore.update(info, 1);
                } catch (GatewayException e) {
                    logger.error(e);
                }
            }
            logger.debug(MessageResources.Keys.STORING_STATUS, info.getID(), info.getLastKnownStatus().toString());
            logger.debug(info.getLastKnownStatus());
    }

    /**
     * Turns a property read failure into a MALFORMED_MESSAGE status that names the property.
     */
    public static String standardGetVerifyStringProperty(QAMessage pMessage, String pName) throws StatusResult {
        String result = null;

        try {
            result = pMessage.getStringProperty(pName);
        } catch (QAMessageException e) {
            throw new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0, MessageResources.Keys.MSG_PROP_PROB.toLocalizable(pName, e.getMessage()), e);
        }

        return result;
    }

    /**
     * Value of ENV_QUEUE as configured, null when unset; ENV_QUEUE_DEFAULT is not applied here.
     */
    public String getConnectorId() {
        return originator;
    }

    public String getGatewayName() {
        return gatewayName;
    }


    public QAAddress getDefaultAddress() {
        return defaultDest;
    }

    public QAAddress getIncomingAddress() {
        return incomingAddr;
    }

    public String getMyDomain() {
        return myDomain;
    }

    private HashSet extractAddresses(String pList) throws GatewayInitializationException {
        StringReader reader = new StringReader(pList);
        HashSet result = new HashSet();
        try {
            String address;

            do {
                address = StringUtils.nextToken(reader, ',', '\\');
                if (address != null) {
                    result.add(address);
                } else {
                    break;
                }
            } while (true);
        } catch (IOException e) {
            logger.error(e);
        }

        return result;
    }

}
