/*
 * Turns a gateway's priority setting into message priorities in the 0 to 9 range. The constructor
 * reads the setting once: a leading + or - with digits makes it relative, any other value is an
 * absolute priority clamped to 0..9, and a missing or empty value leaves the priority unchanged.
 * The getPriority methods then apply that rule to a plain number or to a message. For a message, a
 * readable value in the named message property replaces the configured rule entirely.
 */
package welredex.message.connector.base;

import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;

import java.util.Properties;

/**
 * The <code>PriorityHelper</code> class contains code to interpret
 * the prioritization setting of a gateway.
 */
public class PriorityHelper
    implements MessageResources.Keys {

    private String priorityMsgPropName;
    private boolean isRelativePriority;
    private int relativePriority;
    private Integer absolutePriority;

    /**
     * Clamps to 0..9, so 12 gives 9 and -3 gives 0.
     */
    public static int narrow(int x) {
        return (x > 9) ? 9 : ((x < 0) ? 0 : x);
    }

    public PriorityHelper(Properties props, String priorityPropName, String priorityMsgPropName)
        throws GatewayInitializationException {

        // Stored before the early return, so a message property can still set the priority when
        // the gateway has no setting.
        this.priorityMsgPropName = priorityMsgPropName;

        // No setting.
        if (priorityPropName == null)
            return;

        String priority = props.getProperty(priorityPropName, null);

        // A lone "+" or "-" has length 1 and falls to the absolute branch, where parseInt fails
        // and the error surfaces as GatewayInitializationException.
        try {
            if (priority != null && priority.length() > 0) {
                char firstChar = priority.charAt(0);
                if (firstChar == '+' && priority.length() > 1) {
                    isRelativePriority = true;
                    relativePriority = Integer.parseInt(priority.substring(1));
                }
                else if (firstChar == '-' && priority.length() > 1) {
                    // For "-2" the digits parse to 2 and are negated to -2, so a message at
                    // priority 4 becomes 2.
                    isRelativePriority = true;
                    relativePriority = Integer.parseInt(priority.substring(1));
                    // Just make it negative.
                    relativePriority = -relativePriority;
                }
                else {
                    // Absolute priority.
                    int p = Integer.parseInt(priority);
                    // Ensure legal priority range.
                    if (p > 9)
                        p = 9;
                    else if (p < 0)
                        p = 0;

                    absolutePriority = new Integer(p);
                }
            }
        }
        catch (NumberFormatException e) {
            throw new GatewayInitializationException
                (MessageResources.Keys.INVALID_PROPERTY_VALUE.toLocalizable
                 (priorityPropName, priority), e);
        }
    }

    public Integer getPriority(int mPriority) {
        // Relative priority.
        if (isRelativePriority) {
            // Relative results are clamped: 8 with "+3" gives 11, stored as 9.
            int priority = mPriority + relativePriority;
            // Ensure priority is in the usable range.
            if (priority > 9)
                priority = 9;
            else if (priority < 0)
                priority = 0;

            return new Integer(priority);
        }
        // Absolute priority.
        else if (absolutePriority != null) {
            return absolutePriority;
        }
        // Default priority.
        else {
            // With no setting the input comes back unchanged and is not clamped.
            return new Integer(mPriority);
        }
    }

    public Integer getPriority(QAMessage message)
        throws QAMessageException, StatusResult {

        int mPriority;
        
        // The configured relative or absolute rule is used only when no message property name is
        // set or the message lacks that property.
        if (priorityMsgPropName == null || !message.propertyExists(priorityMsgPropName)) {
            // Use the message's priority.
            mPriority = message.getPriority();
            
            // Priority determined use existing prioritizing rules.
            if (isRelativePriority) {
                // Values like 7 plus "+5" are clamped to 9 below.
                mPriority += relativePriority;
            }
            else if (absolutePriority != null) {
                return absolutePriority;
            }
        }
        else {
            // Get the priority from the message property.
            String propName = priorityMsgPropName;
            int defVal = message.getPriority();

            try {
                if (!message.propertyExists(propName))
                    mPriority = defVal;
                else {
                    mPriority = message.getIntProperty(propName);
                }
            }
            // Malformed property.
            catch (QAMessageException e) {
                // A property that cannot be read as an int rejects the message as malformed
                // instead of falling back to its own priority.
                throw new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0L,
                                       MSG_PROP_PROB.toLocalizable
                                       (propName, e.getMessage()), e);

            }

        }
        // Make sure priority is in the right range.
        if (mPriority > 9)
            mPriority = 9;
        else if (mPriority < 0)
            mPriority = 0;

        return new Integer(mPriority);
    }

}
