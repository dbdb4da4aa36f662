/*
 * Pairs each message server text with a fixed lookup key. Keys declares every message as a
 * constant of one of four classes, chosen by how many arguments its text takes. Each class only
 * forwards its value and key to the matching DefaultResourceBundle message type. getContents gives
 * the Keys interface to the inherited getContents(Class), so those constants become the bundle's
 * contents.
 */
package welredex.message;

import welredex.common.DefaultResourceBundle;

/**
 * The message server's texts. The bundle is loaded by ResourceBundle.getBundle under this class
 * name: the message classes below are nested here, so each message's base name is this class.
 * Every key is fixed, because status results store it and look it up again after a restart. A
 * localized bundle is a subclass named MessageResources_xx whose getContents returns messages
 * with the same keys.
 */
public class MessageResources extends DefaultResourceBundle {

    /**
     * The bundle holds the constants of Keys. (The bundle cannot implement its own nested
     * interface: that inheritance would be cyclic.)
     */
    protected Resource [] getContents() {
        // Hands over the Keys interface itself rather than an array built here, so a new message
        // needs only a new constant in Keys and no change to this method.
        return getContents(Keys.class);
    }

    public static class NoArg extends DefaultResourceBundle.NoArgMessage {
        /**
         * The order is value then key. Both are Strings, so the compiler cannot catch a swapped
         * pair; a swap makes the text the lookup key and the key the shown text.
         */
        public NoArg(String value, String key) {
            super(value, key);
        }
    }

    public static class OneArg extends DefaultResourceBundle.OneArgMessage {
        /**
         * For texts with one placeholder, {0}, as every OneArg constant in Keys has.
         */
        public OneArg(String value, String key) {
            super(value, key);
        }
    }

    public static class TwoArg extends DefaultResourceBundle.TwoArgMessage {
        /**
         * For texts with {0} and {1}; every TwoArg constant in Keys uses both.
         */
        public TwoArg(String value, String key) {
            super(value, key);
        }
    }

    public static class ThreeArg extends DefaultResourceBundle.ThreeArgMessage {
        /**
         * For texts with {0}, {1} and {2}; in Keys, BAD_DATE and BAD_TIME are the only ThreeArg
         * constants.
         */
        public ThreeArg(String value, String key) {
            super(value, key);
        }
    }

    /**
     * The texts are MessageFormat patterns: a single quote must be written twice.
     */
    public interface Keys {
        /**
         * Each constant repeats its own field name as the key string, and the constants are kept
         * in alphabetical order of name. A localized MessageResources_xx finds a text by that
         * string, so changing the key string, not just the field name, loses its translations and
         * any status result stored under the old key.
         */
        public static final TwoArg ADDING_STATUS_REQUEST =
            new TwoArg("Adding a status request for message {0} with frequency {1}", "ADDING_STATUS_REQUEST");
        /**
         * The escaped double quotes are plain text to MessageFormat. For example, the arguments
         * "abc", "expires=abc" and "yyyyMMdd" give: Invalid date "abc" in "expires=abc": the date
         * format is yyyyMMdd.
         */
        public static final ThreeArg BAD_DATE =
            new ThreeArg("Invalid date \"{0}\" in \"{1}\": the date format is {2}", "BAD_DATE");
        public static final ThreeArg BAD_TIME =
            new ThreeArg("Invalid time \"{0}\" in \"{1}\": the time format is {2}", "BAD_TIME");
        /**
         * CANCELLED, EXPIRED, PENDING, RECEIVED, RECEIVING and UNRECEIVABLE are six NoArg
         * constants whose names match the status names documented on MessageBean.getStatus.
         */
        public static final NoArg CANCELLED =
            new NoArg("Cancelled", "CANCELLED");
        /**
         * MessageFormat formats a numeric argument with the locale's number format, so a Long of
         * 1234 shows as "Inbound message processed in 1,234 ms" in an English locale, while the
         * String "1234" is printed unchanged.
         */
        public static final OneArg CONNECTOR_INBOUND_PROCESS_TIME =
            new OneArg("Inbound message processed in {0} ms", "CONNECTOR_INBOUND_PROCESS_TIME");
        public static final OneArg CONNECTOR_OUTBOUND_PROCESS_TIME =
            new OneArg("Outbound messages processed in {0} ms", "CONNECTOR_OUTBOUND_PROCESS_TIME");
        public static final OneArg CONNECTOR_OUTBOUND_RUNTIME_ERROR =
            new OneArg("Runtime error while processing outbound messages: {0}", "CONNECTOR_OUTBOUND_RUNTIME_ERROR");
        public static final OneArg CONNECTOR_PROPS_FILE_NOT_FOUND =
            new OneArg("Connector properties file {0} not found", "CONNECTOR_PROPS_FILE_NOT_FOUND");
        public static final OneArg DB_MSG_UNFLATTEN_PROB =
            new OneArg("Problem reading a stored message value: {0}", "DB_MSG_UNFLATTEN_PROB");
        public static final TwoArg DB_OBJ_FLATTEN_PROB =
            new TwoArg("Cannot store the value {0} of type {1}", "DB_OBJ_FLATTEN_PROB");
        public static final OneArg DOWNLOAD_CLEANUP_TIME =
            new OneArg("Download cleanup took {0} ms", "DOWNLOAD_CLEANUP_TIME");
        public static final TwoArg EMBEDDED_STATUS_REQUEST =
            new TwoArg("Message {0} carries a status request with frequency {1}", "EMBEDDED_STATUS_REQUEST");
        public static final TwoArg EVALUATING_RULE =
            new TwoArg("Evaluating rule group {0}: {1}", "EVALUATING_RULE");
        public static final NoArg EXPIRED =
            new NoArg("Expired", "EXPIRED");
        public static final OneArg FILTER_MESSAGES_TIME =
            new OneArg("Message filtering took {0} ms", "FILTER_MESSAGES_TIME");
        public static final OneArg FILTER_STATUS_TIME =
            new OneArg("Status filtering took {0} ms", "FILTER_STATUS_TIME");
        public static final OneArg FORBIDDEN_DESTINATION =
            new OneArg("Destination {0} is not allowed", "FORBIDDEN_DESTINATION");
        public static final OneArg INVALID_PROPERTY =
            new OneArg("Invalid value for property {0}", "INVALID_PROPERTY");
        public static final TwoArg INVALID_PROPERTY_VALUE =
            new TwoArg("Invalid value for property {0}: {1}", "INVALID_PROPERTY_VALUE");
        public static final NoArg JAVA_VM_OUT_OF_MEMORY =
            new NoArg("The Java VM ran out of memory", "JAVA_VM_OUT_OF_MEMORY");
        public static final OneArg JMS_SEND =
            new OneArg("Sending a JMS message to {0}", "JMS_SEND");
        public static final OneArg JMS_UNSUPPORTED_JMS_TYPE =
            new OneArg("Unsupported JMS message type {0}", "JMS_UNSUPPORTED_JMS_TYPE");
        public static final NoArg MALFORMED_MSG =
            new NoArg("Malformed message", "MALFORMED_MSG");
        public static final NoArg MISSING_DEST_NAME =
            new NoArg("The message has no destination name", "MISSING_DEST_NAME");
        public static final OneArg MSG_CONF_TIME =
            new OneArg("Message confirmation took {0} ms", "MSG_CONF_TIME");
        public static final TwoArg MSG_PROP_PROB =
            new TwoArg("Problem with message property {0}: {1}", "MSG_PROP_PROB");
        public static final OneArg MSG_RECEIVE_CONFLICT =
            new OneArg("Message {0} is no longer in the state that this change expects", "MSG_RECEIVE_CONFLICT");
        public static final NoArg NATIVE_ADDR_NOT_SPECIFIED =
            new NoArg("No native address is specified", "NATIVE_ADDR_NOT_SPECIFIED");
        public static final OneArg NOTIFICATION_FOR_USER =
            new OneArg("Notification for user {0}", "NOTIFICATION_FOR_USER");
        public static final OneArg NOTIFIER_MGR_INIT_PROB =
            new OneArg("Problem initializing the transmission rules: {0}", "NOTIFIER_MGR_INIT_PROB");
        public static final NoArg PENDING =
            new NoArg("Pending", "PENDING");
        public static final NoArg PROBLEM_CREATING_STATUS_RESULT =
            new NoArg("Problem creating a status result", "PROBLEM_CREATING_STATUS_RESULT");
        public static final NoArg PROBLEM_DETERMINING_STATUS =
            new NoArg("Problem determining the message status", "PROBLEM_DETERMINING_STATUS");
        /**
         * Takes the message id and the request frequency that the shorter
         * PROBLEM_DETERMINING_STATUS leaves out.
         */
        public static final TwoArg PROBLEM_DETERMINING_STATUS_VERBOSE =
            new TwoArg("Problem determining the status of message {0} (status request frequency {1})", "PROBLEM_DETERMINING_STATUS_VERBOSE");
        public static final TwoArg PROBLEM_LOADING_CONNECTOR_PROPS_FILE =
            new TwoArg("Problem loading connector properties file {0}: {1}", "PROBLEM_LOADING_CONNECTOR_PROPS_FILE");
        public static final TwoArg PROBLEM_LOADING_SERVER_PROPS_FILE =
            new TwoArg("Problem loading server properties file {0}: {1}", "PROBLEM_LOADING_SERVER_PROPS_FILE");
        public static final TwoArg PROBLEM_LOADING_XMIT_RULES_FILE =
            new TwoArg("Problem loading transmission rules file {0}: {1}", "PROBLEM_LOADING_XMIT_RULES_FILE");
        public static final OneArg PROBLEM_PROCESSING_OUTBOUND_MESSAGE =
            new OneArg("Problem processing an outbound message: {0}", "PROBLEM_PROCESSING_OUTBOUND_MESSAGE");
        public static final OneArg PROBLEM_SENDING_STATUS_RESULT =
            new OneArg("Problem sending the status result of message {0}", "PROBLEM_SENDING_STATUS_RESULT");
        public static final TwoArg PROBLEM_STAGING_MSG =
            new TwoArg("Problem staging message {0}: {1}", "PROBLEM_STAGING_MSG");
        public static final TwoArg PROBLEM_STAGING_MSGS =
            new TwoArg("Problem staging messages for {0}: {1}", "PROBLEM_STAGING_MSGS");
        public static final NoArg PROP_REF_UNSUPPORTED =
            new NoArg("Message property references are not supported here", "PROP_REF_UNSUPPORTED");
        public static final TwoArg QUEUING_MSG_FOR_RETRY =
            new TwoArg("Queuing message {0} for retry after status {1}", "QUEUING_MSG_FOR_RETRY");
        public static final NoArg RECEIVED =
            new NoArg("Received", "RECEIVED");
        public static final TwoArg RECEIVED_MSG =
            new TwoArg("Received a message from {0} with id {1}", "RECEIVED_MSG");
        public static final TwoArg RECEIVED_STATUS_REQUEST =
            new TwoArg("Received a status request for message {0} with frequency {1}", "RECEIVED_STATUS_REQUEST");
        public static final NoArg RECEIVING =
            new NoArg("Receiving", "RECEIVING");
        public static final TwoArg SENDING_MSG =
            new TwoArg("Sending message {0} to {1}", "SENDING_MSG");
        public static final NoArg SENDING_MSG_SQ =
            new NoArg("Sending a message with a status request", "SENDING_MSG_SQ");
        public static final NoArg SEND_MSG_FAILED =
            new NoArg("Sending the message failed", "SEND_MSG_FAILED");
        public static final OneArg SEND_PROB =
            new OneArg("Problem sending the message: {0}", "SEND_PROB");
        public static final OneArg SERVER_PROPS_FILE_NOT_FOUND =
            new OneArg("Server properties file {0} not found", "SERVER_PROPS_FILE_NOT_FOUND");
        public static final OneArg SR_INVALID_FREQ =
            new OneArg("Invalid status request frequency {0}", "SR_INVALID_FREQ");
        public static final NoArg SR_MISSING_CORRELATION_ID =
            new NoArg("The status request has no correlation id", "SR_MISSING_CORRELATION_ID");
        public static final OneArg SR_MISSING_REPLY_DEST =
            new OneArg("The status request has no reply destination (property {0})", "SR_MISSING_REPLY_DEST");
        public static final OneArg SR_UNKNOWN_MESSAGE_ID =
            new OneArg("Status request for unknown message id {0}", "SR_UNKNOWN_MESSAGE_ID");
        public static final TwoArg STORING_STATUS =
            new TwoArg("Storing the status of message {0}: {1}", "STORING_STATUS");
        /**
         * UNEXPECTED_EOI, UNEXPECTED_TOKEN and UNTERMINATED_STR wrap their arguments in escaped
         * double quotes. A single quote inside an argument is printed as is, because MessageFormat
         * parses only the pattern for quotes.
         */
        public static final OneArg UNEXPECTED_EOI =
            new OneArg("Unexpected end of input in \"{0}\"", "UNEXPECTED_EOI");
        public static final TwoArg UNEXPECTED_TOKEN =
            new TwoArg("Unexpected token \"{0}\" in \"{1}\"", "UNEXPECTED_TOKEN");
        public static final NoArg UNINITIALIZED_RULE_ENGINE =
            new NoArg("The rule engine is not initialized", "UNINITIALIZED_RULE_ENGINE");
        public static final OneArg UNKNOWN_STATE =
            new OneArg("Unknown state {0}", "UNKNOWN_STATE");
        /**
         * The pattern is only {0}, so a String argument is shown unchanged, braces and single
         * quotes included, since MessageFormat does not reparse arguments. A number argument is
         * still formatted with locale grouping.
         */
        public static final OneArg UNLOCALIZED =
            new OneArg("{0}", "UNLOCALIZED");
        public static final NoArg UNRECEIVABLE =
            new NoArg("Unreceivable", "UNRECEIVABLE");
        public static final OneArg UNTERMINATED_STR =
            new OneArg("Unterminated string in \"{0}\"", "UNTERMINATED_STR");
        public static final OneArg UPLOAD_PROCESS_TIME =
            new OneArg("Upload processing took {0} ms", "UPLOAD_PROCESS_TIME");
        public static final NoArg USING_DEFAULT_XMIT_RULES =
            new NoArg("No transmission rules file is set: no rules are used", "USING_DEFAULT_XMIT_RULES");
        /**
         * A new constant must use the class whose argument count is its highest placeholder index
         * plus one. For example, a text that uses {0} and {1} is a TwoArg.
         */
        public static final OneArg XMIT_RULES_FILE_NOT_FOUND =
            new OneArg("Transmission rules file {0} not found", "XMIT_RULES_FILE_NOT_FOUND");
    }
}
