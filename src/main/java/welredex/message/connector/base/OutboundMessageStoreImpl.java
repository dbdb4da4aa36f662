package welredex.message.connector.base;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusFrequency;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.MessageInfoStore;
import welredex.message.connector.MessageStore;
import welredex.message.connector.OutboundMessageStore;
import welredex.message.connector.SendingAgent;
import welredex.message.connector.StatusRequest;
import welredex.message.connector.StatusStore;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qa.QAMessageHelper;

import java.util.Properties;

/**
 * Base implementation of OutboundMessageStore.
 *
 * Messages are sent through the sending agent and retried with a growing
 * delay while their status asks for a retry. The status of each message is
 * stored locally, status requests are queued when asked for, and failed
 * messages are copied to the dead message store if one is available.
 */
public class OutboundMessageStoreImpl
    implements OutboundMessageStore, StatusFrequency, StatusCodes,
               MessageResources.Keys, GatewayParameterNames {

    /** This factory must be set */
    private GatewayComponentFactory gwFactory;

    /** This property must be set */
    private QAMessageFactory msgFactory;

    /** This property must be set */
    private StatusStore statusStore;

    /** This property must be set */
    private MessageInfoStore msgInfoStore;

    /** This property must be set */
    private SendingAgent sendingAgent;

    private boolean shutdown;

    /** Created by the component factory */
    private Logger logger;

    // Status settings
    private boolean statusReportingDisabled;
    private int defaultStatusReportFreq;
    private QAAddress defaultStatusReportAddr;
    private PriorityHelper priorityHelper;

    private MessageStore deadMessageStore;

    // Addressing policy
    private static final int ADDRESS_SINGLE = 0;
    private static final int ADDRESS_MULTIPLE = 1;
    private int addressPolicy;

    public OutboundMessageStoreImpl(GatewayComponentFactory gwFactory, Properties p)
        throws GatewayInitializationException {

        this.gwFactory = gwFactory;
        logger         = gwFactory.createLogger();
        statusStore    = gwFactory.createStatusStore();
        msgInfoStore   = gwFactory.createMessageInfoStore();
        sendingAgent   = gwFactory.createSendingAgent();
        msgFactory     = gwFactory.createMessageFactory();

        // This may be null. Failed messages are then not copied anywhere.
        deadMessageStore = gwFactory.createDeadMessageStore();

        // Status reporting disabled flag
        boolean disableFlag = false;
        // An empty value counts as false. Accepted values are true/false, yes/no and 1/0 in any
        // case; anything else fails initialization.
        if (p.containsKey(STATUS_DISABLE)) {
            String s = p.getProperty(STATUS_DISABLE);
            if (s == null || s.length() == 0)
                s = null;
            else
                s = s.toLowerCase();
            if (s == null || s.equals("false") || s.equals("no") || s.equals("0"))
                disableFlag = false;
            else if (s.equals("true") || s.equals("yes") || s.equals("1"))
                disableFlag = true;
            else
                throw new GatewayInitializationException(INVALID_PROPERTY_VALUE.toLocalizable(STATUS_DISABLE, s));
        }
        statusReportingDisabled = disableFlag;

        // Default status address
        QAAddress addr = null;
        // A value without a backslash is one address string. A single backslash splits it into
        // node and name, and a doubled backslash stands for a literal one.
        String sa = p.getProperty(STATUS_REPORT_ADDR, null);
        if (sa != null) {
            int i, j;
            // With no backslash at all, the whole value is a single address string.
            if ((i = sa.indexOf('\\')) == -1) {         // No back slashes
                addr = new QAAddress(sa);
            } else if ((j = sa.indexOf("\\\\")) == -1 || j != i) {  // No double back slashes
                if (i == 0) {  // First char is back slash
                    String a = sa.substring(1);
                    addr = new QAAddress("", a);
                } else {       // Only instance of single back slash is the first
                    String a = sa.substring(0, i);
                    a = a.replaceAll("\\\\\\\\", "\\\\");
                    String n = sa.substring(i + 1, sa.length());
                    addr = new QAAddress(a, n);
                }
            } else {  // Assume double back slash escaping
                // The value starts with an escaped pair, so scan pair by pair. The loop stops at
                // the first backslash that is not part of a pair, or when no backslash is left. A
                // pair that ends the string sets both indexes to -1.
                do {
                    if (j + 2 >= sa.length()) {
                        i = -1;
                        j = -1;
                    } else {
                        i = sa.indexOf('\\', j + 2);
                        j = sa.indexOf("\\\\", j + 2);
                    }
                } while (i != -1 && j != -1 && j == i);
                if (i == -1) {
                    // The regex matches two backslashes and the replacement writes one, so every
                    // escaped pair collapses to a single backslash in the final address.
                    sa = sa.replaceAll("\\\\\\\\", "\\\\");
                    addr = new QAAddress(sa);
                } else if (i == 0) {  // First char is back slash
                    addr = new QAAddress("", sa.substring(1));
                } else {
                    // All double slashes from 0 to i-1 inclusive need to be resolved
                    // to single slashes.
                    String a = sa.substring(0, i);
                    a = a.replaceAll("\\\\\\\\", "\\\\");
                    // Only the part before the separator is unescaped. The part after the lone
                    // backslash is kept exactly as written.
                    String n = sa.substring(i + 1, sa.length());
                    addr = new QAAddress(a, n);
                }
            }
        }
        defaultStatusReportAddr = addr;

        // Default status report frequency
        defaultStatusReportFreq = ConnectorPropertiesHelper.getInt(p, STATUS_REPORT_FREQ, 
                                                                   0);

        priorityHelper = new PriorityHelper(p, STATUS_RESP_PRIORITY,
                                                     "ias_StatusPriority");

        // Addressing policy
        String[] addressPolicies = { "single", "multiple" };
        int addrPolicyIndex = -1;
        // Defaults to single and is matched in any case. Any other value fails initialization.
        String policy = p.getProperty(OUTGOING_ADDR_POLICY, OUTGOING_ADDR_POLICY_DEFAULT).toLowerCase();
        for (int i = 0; i < addressPolicies.length; ++i) {
            if (policy.equals(addressPolicies[i])) {
                addrPolicyIndex = i;
                break;
            }
        }
        if (addrPolicyIndex == -1)
            throw new GatewayInitializationException(INVALID_PROPERTY_VALUE.toLocalizable(OUTGOING_ADDR_POLICY, policy));
        if (policy.equals("single"))
            addressPolicy = ADDRESS_SINGLE;
        else
            addressPolicy = ADDRESS_MULTIPLE;
    }

    public void start() {
    }

    // Adds an outbound status request
    private void addRequest(StatusRequest request) throws QAMessageException {
        logger.debug(ADDING_STATUS_REQUEST,
                     request.getMessageInfo().getID(),
                     "" + request.getFrequency());
        try {
            statusStore.add(request);
        } catch (GatewayException e) {
            logger.error(e);
        }
    }

    // Creates a StatusRequest based on the information passed in
    private StatusRequest createStatusRequest(QAMessage message,
        QAAddress statusAddr, int freq, MessageInfo info) {

        StatusRequest req = new StatusRequest(statusAddr, info, freq);
        try {
            Integer priority = null;
            Long ttl = null;
            // A failure reading priority or TTL is logged. The request is still returned, but
            // without delivery info.
            priority = priorityHelper.getPriority(message);
            if (message.propertyExists("ias_StatusTtl"))
                ttl = new Long(message.getLongProperty("ias_StatusTtl"));
            req.setDeliveryInfo(priority, ttl);
        } catch (QAMessageException e) {
            logger.error(e);
        } catch (StatusResult e) {
            logger.error(e);
        }
        return req;
    }

    // Returns the address to send status messages too. If one is not
    // specified within the message then the default address is used, and
    // failing that the reply to address.
    private QAAddress getStatusReportAddress(QAMessage msg) throws StatusResult {

        // Lookup order is the message's ias_StatusAddress, then the configured default, then the
        // message's reply-to address. An unreadable status address fails at once and never falls
        // back.
        QAAddress addr = defaultStatusReportAddr;

        try {
            addr = QAMessageHelper.getAddressing(msg, "ias_StatusAddress");
            if (addr == null)
                addr = defaultStatusReportAddr;
        } catch (QAMessageException e) {
            throw new StatusResult(MALFORMED_MESSAGE, 0, 
                INVALID_PROPERTY.toLocalizable("ias_StatusAddress"), e);
        }
        if (addr != null)
            return addr;

        // Fall back to the reply to address
        try {
            return QAMessageHelper.getAddressing(msg, "ias_ReplyToAddress");
        } catch (QAMessageException e) {
            // A reply-to address that cannot be read is reported as a missing reply destination.
            throw new StatusResult(MALFORMED_MESSAGE, 0,
                SR_MISSING_REPLY_DEST.toLocalizable("ias_ReplyToAddress"));
        }
    }

    private int getMessageType(QAMessage message) {
        try {
            try {
                return (message.propertyExists("ias_MessageType")
                           ? message.getIntProperty("ias_MessageType")
                           : 0);
            } catch (QAMessageException e) {
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       MSG_PROP_PROB.toLocalizable("ias_MessageType", e.getMessage()),
                                       e);
            }
        } catch (StatusResult e) {
            logger.error(e);
            return 0;
        }
    }

    private int getAddressingPolicy(QAMessage message) {
        try {
            String[] addressPolicies = new String[] { "single", "multiple" };
            String policy = null;
            try {
                if (message.propertyExists("ias_AddressPolicy")) {
                    policy = message.getStringProperty("ias_AddressPolicy");
                } else {
                    // A message without the property takes the store-wide policy.
                    return addressPolicy;
                }
            } catch (QAMessageException e) {
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       MSG_PROP_PROB.toLocalizable("ias_AddressPolicy", e.getMessage()),
                                       e);
            }
            policy = policy.toLowerCase();
            boolean found = false;
            for (int i = 0; i < addressPolicies.length; ++i) {
                if (policy.equals(addressPolicies[i])) {
                    found = true;
                    break;
                }
            }
            if (!found)
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       MSG_PROP_PROB.toLocalizable("ias_AddressPolicy", policy));
            if (policy.equalsIgnoreCase("single"))
                return ADDRESS_SINGLE;
            else if (policy.equalsIgnoreCase("multiple"))
                return ADDRESS_MULTIPLE;
        } catch (StatusResult e) {
            logger.error(e);
        }
        // This is reached when the message's policy is unreadable or unknown. The error is logged
        // and the store-wide policy from the properties is used.
        return addressPolicy;
    }
    
    private int getStatusQueryFrequency(QAMessage message) {
        try {
            // A missing property uses the configured default. An unreadable one is logged and
            // gives 0, meaning no status is requested, not the default.
            int freq = defaultStatusReportFreq;
            try {
                if (message.propertyExists("ias_StatusReportFrequency"))
                    freq = message.getIntProperty("ias_StatusReportFrequency");
            } catch (QAMessageException e) {
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       MSG_PROP_PROB.toLocalizable("ias_StatusReportFrequency", e.getMessage()),
                                       e);
            }
            return freq;
        } catch (StatusResult e) {
            logger.error(e);
        }
        return 0;
    }

    /**
     * Only frequencies 0 to 3 are accepted; any other value is a malformed request.
     */
    private void verifyFrequency(int freq) throws StatusResult {
        switch (freq) {
        case 0:
        case 1:
        case 2:
        case 3:
            break;
        default:
            throw new StatusResult(MALFORMED_MESSAGE, 0,
                                    SR_INVALID_FREQ.toLocalizable(new Integer(freq)));
        }
    }

    private String getMessageID(QAMessage message) {
        try {
            return message.getMessageID();
        } catch (QAMessageException e) {
            logger.error(e);
        }
        return null;
    }

    private boolean getRedelivered(QAMessage message) {
        try {
            return message.getRedelivered();
        } catch (QAMessageException e) {
            logger.error(e);
        }
        return false;
    }

    /**
     * Check for duplicates. Currently always reports the message as not yet
     * delivered.
     */
    private boolean checkAlreadyDelivered(QAMessage message, String ID) {
        return false;
    }

    private void logSend(QAMessage message, String ID) {
        String address = null;
        try {
            QAAddress to = QAMessageHelper.getAddressing(message, "ias_ToAddress");
            address = (to == null) ? null : to.getNativeAddress();
        } catch (QAMessageException e) {
            logger.error(e);
            address = "";
        }
        // If the address could not be read or is missing, an empty string is logged in its place.
        logger.debug(SENDING_MSG, ID, (address == null) ? "" : address);
    }

    /**
     * Sends message. If status reporting is requested, the frequency and the
     * status report destination are checked first; a malformed request makes
     * the send fail with that status instead.
     *
     * The information returned may be something other than delivered, for
     * example if the queue is in disconnected state.
     */
    private MessageInfo sendMessage(QAMessage message, String ID) {
        // Find out if status should be reported
        MessageInfo info = null;
        try {

            int statusQueryFreq = getStatusQueryFrequency(message);

            // The status request is checked before sending. An invalid frequency or an
            // unresolvable status destination fails the message with MALFORMED_MESSAGE instead of
            // sending it. This check runs even when status reporting is disabled.
            switch (statusQueryFreq) {
            case 0:
                // Status not requested
                break;
            case 1: case 2: case 3:
                // Validate the status report destination
                getStatusReportAddress(message);
                break;
            default:
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       SR_INVALID_FREQ.toLocalizable(new Integer(statusQueryFreq)));
            }
              
            // Send the message
            info = sendingAgent.send(message);

        } catch (StatusResult e) {

            logger.error(e);
            try {
                // The failed status is wrapped in a MessageInfo so the caller still saves and
                // reports it. Null is returned only if that wrapping itself fails.
                info = gwFactory.createMessageInfo(message, null, e);
            } catch (StatusResult e2) {
                logger.error(e2);
                return null;
            }

        } catch (QAMessageException e) {

            // Unexpected problem while processing the message
            try {
                info = gwFactory.createMessageInfo(message, null,
                    new StatusResult(INTERNAL_SERVER_ERROR, 0, e));
            } catch (StatusResult e2) {
                logger.error(e2);
                return null;
            }

        } catch (GatewayException e) {

            // Unexpected problem while processing the message
            try {
                info = gwFactory.createMessageInfo(message, null,
                    new StatusResult(INTERNAL_SERVER_ERROR, 0, e));
            } catch (StatusResult e2) {
                logger.error(e2);
                return null;
            }

        }
        
        return info;
    }

    private void saveStatus(MessageInfo info, String ID, QAMessage message) {
        logger.info(STORING_STATUS, ID, info.getLastKnownStatus() + "");
        try {
            msgInfoStore.add(info, 1);
        } catch (GatewayException e) {
            logger.error(e);
        }
    }

    private void updateStatus(MessageInfo info, String ID, QAMessage message) {
        logger.info(STORING_STATUS, ID, info.getLastKnownStatus() + "");
        try {
            msgInfoStore.update(info, 1);
        } catch (GatewayException e) {
            logger.error(e);
        }
    }

    private void handleStatusReporting(MessageInfo info, QAMessage message, String ID) {
        int statusQueryFreq = 0;
        QAAddress statusAddr = null;

        // When reporting is disabled, no status request is ever queued for regular messages.
        if (statusReportingDisabled)
            return;

        // Regular message, so determine if any status is requested
        try {
            statusQueryFreq = getStatusQueryFrequency(message);
            switch (statusQueryFreq) {
            // Frequency 0 also resolves the address, so an unresolvable destination is logged even
            // when nothing would be queued.
            case 0: case 1: case 2: case 3:
                // Find the status report destination
                statusAddr = getStatusReportAddress(message);
                break;
            default:
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       SR_INVALID_FREQ.toLocalizable(new Integer(statusQueryFreq)));
            }
        } catch (StatusResult e) {
            logger.error(e);
            return;
        }

        try {        
            // If requested, queue the request
            if (statusQueryFreq != 0) {
    
                // Send the status query message if requested
                logger.debug(SENDING_MSG_SQ);
    
                // Queue the status request
                StatusRequest req = createStatusRequest(message, statusAddr,
                                                        statusQueryFreq, info);

                logger.debug(EMBEDDED_STATUS_REQUEST, ID, "" + statusQueryFreq);
                logger.debug(ADDING_STATUS_REQUEST,
                             req.getMessageInfo().getID(),
                             "" + req.getFrequency());
                try {
                    statusStore.add(req);
                } catch (GatewayException e) {
                    logger.error(e);
                }
            }
        } catch (QAMessageException e) {
            logger.error(e);
        }
    }

    // Checks whether the message has failed or not. If failed, it is saved
    // off to the dead message store (if available).
    // Errors while saving are logged.
    private void checkForFailure(MessageInfo info, QAMessage message, String ID)
        throws QAMessageException {

        StatusResult status = info.getLastKnownStatus();
        // Only a status with the ERROR flag bit set is copied. A null status is never treated as
        // failed.
        boolean saveInDeadMessageStore = (status != null && (status.getStatusCode() & StatusCodes.f.ERROR) != 0);
        if (saveInDeadMessageStore && deadMessageStore != null) {
    
            // If requested, copy failed messages off to the dead message store
            try {
                // A clone made with msgFactory is stored, not the message that was sent. A clone
                // or store failure is only logged.
                message = QAMessageHelper.cloneMessage(message, msgFactory, null);
                deadMessageStore.add(message);
            } catch (QAMessageException e) {
                logger.error(e);
            }
        }
    }

    // Checks whether the message should be requeued or not based on the status
    // of the message.
    // Returns true if the message should be retried, false otherwise.
    private boolean checkForRetry(MessageInfo info, QAMessage message, String ID) {

        StatusResult status = info.getLastKnownStatus();
        // The retry decision rests only on the RETRY flag bit of the last known status. A null
        // status stops retrying.
        boolean tryAgain = (status != null && (status.getStatusCode() & StatusCodes.f.RETRY) != 0);
        if (tryAgain)
            logger.info(QUEUING_MSG_FOR_RETRY, ID, status.toString());
        return tryAgain;
    }

    private void addStatusQuery(QAMessage message) {
        String ID = getMessageID(message);

        // Get the status request
        int statusQueryFreq = 0;
        QAAddress statusAddr = null;
        MessageInfo info = null;
        try {
            String inReplyToID = message.getInReplyToID();
            if (inReplyToID == null) {
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       SR_MISSING_CORRELATION_ID.toLocalizable());
            }

            // The query must refer to a message whose status was stored earlier under the same key
            // used when saving sends.
            info = msgInfoStore.retrieve(inReplyToID, 1);
            if (info == null) {
                // This is a status request, so only send specific unknown message ID
                // error
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       SR_UNKNOWN_MESSAGE_ID.toLocalizable(inReplyToID));
            }

            statusQueryFreq = getStatusQueryFrequency(message);
            verifyFrequency(statusQueryFreq);
            
            // If requested, queue the request
            if (statusQueryFreq != 0) {
    
                statusAddr = getStatusReportAddress(message);
    
                // Queue the status request
                StatusRequest req = createStatusRequest(message, statusAddr,
                                                        statusQueryFreq, info);

                logger.debug(RECEIVED_STATUS_REQUEST, inReplyToID, "" + statusQueryFreq);
    
                logger.debug(ADDING_STATUS_REQUEST,
                             req.getMessageInfo().getID(),
                             "" + req.getFrequency());
                try {
                    statusStore.add(req);
                } catch (GatewayException e) {
                    logger.error(e);
                }
            }

            // Success, so change the message status to delivered
            info = gwFactory.createMessageInfo(message, null, new StatusResult(MESSAGE_DELIVERED, 0));
        } catch (StatusResult r) {
            // If the request was malformed, store that status
            try {
                // Any failure is stored as the query message's own status, so the outcome is still
                // recorded.
                info = gwFactory.createMessageInfo(message, null, r);
            } catch (StatusResult e) {
                logger.error(e);
                return;
            }
        } catch (QAMessageException e1) {
            // If there was an internal error (eg. malformed message), return with
            // internal server error status
            try {
                info = gwFactory.createMessageInfo(message, null,
                    new StatusResult(INTERNAL_SERVER_ERROR, 0, e1));
            } catch (StatusResult e) {
                logger.error(e);
                return;
            }
        } catch (GatewayException e1) {
            // If there was an internal error (eg. couldn't save message),
            // return with internal server error status
            try {
                info = gwFactory.createMessageInfo(message, null,
                    new StatusResult(INTERNAL_SERVER_ERROR, 0, e1));
            } catch (StatusResult e) {
                logger.error(e);
                return;
            }
        }

        logger.debug(STORING_STATUS, ID, info.getLastKnownStatus());
        try {
            msgInfoStore.add(info, 1);
        } catch (GatewayException e) {
            logger.error(e);
        }
    }

    private void simpleSend(String ID, QAMessage message) throws QAMessageException {
        MessageInfo info = null;

        for (int backoff = 1;;) {

            // If the message should not actually be sent, exit
            if ((info = sendMessage(message, ID)) == null)
                return;
    
            // There was a delivery attempt so update the information
            saveStatus(info, ID, message);
            
            // Handle status reporting
            handleStatusReporting(info, message, ID);
    
            // If the message should not be retried, stop
            if (!checkForRetry(info, message, ID))
                break;

            // Wait longer before each retry, up to 300 seconds
            backoff <<= 2;
            if (backoff > 300)
                backoff = 300;

            try {
                Thread.sleep(1000*backoff);
            } catch (InterruptedException e) {
                // An interrupt ends the send without the dead message store check. The thread's
                // interrupt status, cleared by the exception, is set again for the caller.
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }

        }

        // If the message has failed, save it to the dead message store
        checkForFailure(info, message, ID);
    }

    private void addRegular(int messageType, QAMessage message) throws QAMessageException {
        String ID = getMessageID(message);
        // If the message has been delivered previously, it is assumed this
        // message is a duplicate and the send is canceled
        boolean alreadyDelivered = checkAlreadyDelivered(message, ID);

        if (alreadyDelivered) return;

        // Log that we are sending the message
        logSend(message, ID);

        int addrPolicy = getAddressingPolicy(message);
        switch (addrPolicy) {
        case ADDRESS_SINGLE:
            String property = "ias_ToAddress";
            QAAddress[] addresses;
            String backEndAddress;
            try {
                addresses = QAMessageHelper.getAddressings(message, property);
                backEndAddress = message.getAddress();
            } catch (QAMessageException e) {
                logger.error(e);
                return;
            }
            // The message is cloned once, and that same clone is sent once per usable entry. Its
            // address is rewritten to each entry that is not the message's own address.
            if (addresses != null && addresses.length > 1) {
                // Clone the message for addresses and send
                QAMessage msgToSend;
                try {
                    msgToSend = QAMessageHelper.cloneMessage(message, msgFactory, null);
                    // The clone carries the original ID, so the status for every copy is stored
                    // under that ID.
                    msgToSend.setMessageID(ID);
                } catch (QAMessageException e) {
                    logger.error(e);
                    return;
                }

                for (int i = 0; i < addresses.length; ++i) {
                    // Null entries and entries with no address string are skipped without sending.
                    // A property error stops the remaining entries.
                    if (addresses[i] == null) continue;
                    try {
                        String addrString = addresses[i].getAddress();
                        if (addrString == null) continue;
                        else if (!addrString.equals(backEndAddress))
                        {
                            msgToSend.setAddress(addresses[i].getAddress());
                            if (property.equals("ias_ToAddress"))
                                msgToSend.setAddress(addresses[i].toString());
                            else if (property.equals("ias_ReplyToAddress"))
                                msgToSend.setReplyToAddress(addresses[i].toString());
                            else
                                msgToSend.setStringProperty(property, addresses[i].toString());
                        }
                    } catch (QAMessageException e) {
                        logger.error(e);
                        return;
                    }
                    simpleSend(ID, msgToSend);
                }
            } else {
                // Single To so send the message
                simpleSend(ID, message);
            }
            break;

        case ADDRESS_MULTIPLE:
            // Send message to back end
            simpleSend(ID, message);
            break;
        default:
            break;
        }

    }

    private void beginTransaction() {}
    private void endTransaction() {}

    /**
     * Adds a message to be sent. Regular messages are sent immediately and
     * status queries are stored for status reporting.
     */
    public void add(QAMessage message) throws QAMessageException {

        // The shutdown flag is checked only on entry, so a call already running when close is
        // called still completes.
        if (shutdown)
            throw new IllegalStateException("Outbound message store shut down");

        int messageType = 0;
        try {
            try {
                // An unreadable message type is logged and treated as 0, so the message is sent as
                // a regular message.
                messageType = message.propertyExists("ias_MessageType")
                    ? message.getIntProperty("ias_MessageType")
                    : 0;
            } catch (QAMessageException e) {
                throw new StatusResult(MALFORMED_MESSAGE, 0,
                                       MSG_PROP_PROB.toLocalizable("ias_MessageType", e.getMessage()),
                                       e);
            }
        } catch (StatusResult e) {
            logger.error(e);
            messageType = 0;
        }

        switch (messageType) {
        case 1:
            // Status query
            if (!statusReportingDisabled)
                addStatusQuery(message);
            break;
        // Type 9 is accepted and ignored.
        case 9:
            // Delivery acknowledgment, nothing to send
            break;
        default:
            addRegular(messageType, message);
            break;
        }
    }

    /**
     * Closes the store. Further messages are rejected.
     */
    public void close() {
        shutdown = true;
    }
}
