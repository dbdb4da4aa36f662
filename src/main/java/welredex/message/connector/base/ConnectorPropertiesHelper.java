/*
 * Reads connector configuration values from a Properties object, falling back to a caller-supplied
 * default when a key is absent. The int, long and boolean getters also fall back when the value is
 * empty, and otherwise parse it. A value that cannot be parsed becomes a
 * GatewayInitializationException carrying the localized INVALID_PROPERTY_VALUE message, built
 * directly or through the two private factory methods at the end. The restricted variants also
 * require the final value, default included, to appear in an allowed list.
 */
package welredex.message.connector.base;

import welredex.message.MessageResources;
import welredex.message.connector.GatewayInitializationException;

import java.util.Properties;

/**
 * The <code>ConnectorPropertiesHelper</code> class provides static
 * utility methods for retreiving properties with default values from the 
 * <code>Properties</code> provided to a <code>MessageConnector</code>.
 */
public class ConnectorPropertiesHelper
    implements MessageResources.Keys
{
    public static String getRestrictedString
        (
        Properties props,
        String propName,
        String defaultValue,
        String[] restrictions
        )
        throws GatewayInitializationException
    {
        // Unlike the numeric getters, a present but empty value is kept as "" rather than replaced
        // by the default. Lowercasing happens before the comparison, so only lowercase entries in
        // restrictions can ever match; "YES" matches "yes" but never "YES".
        String s = props.getProperty(propName, defaultValue).toLowerCase();
        for (int i=0; i < restrictions.length; i++)
        {
            if (s.equals(restrictions[i]))
                return s;
        }

        // The message reports the lowercased value, not the raw property text.
        throw new GatewayInitializationException
            (INVALID_PROPERTY_VALUE.toLocalizable(propName, s));
    }

    public static int getRestrictedInt
        (
        Properties props,
        String propName,
        int defaultValue,
        int[] restrictions
        )
        throws GatewayInitializationException
    {
        int value;
        // Hashtable.containsKey sees only this table's own entries, so a key supplied only through
        // the Properties defaults chain is treated as absent here.
        if (!props.containsKey(propName))
        {
            value = defaultValue;
        }
        else
        {
            String tmpValue = props.getProperty(propName);
            // An empty value counts as unset, so "name=" in a file yields the default instead of a
            // parse error.
            if (tmpValue == null || tmpValue.length() == 0)
            {
                value = defaultValue;
            }
            else
            {
                try
                {
                    // Integer.parseInt accepts no surrounding whitespace, so " 5" fails and raises
                    // the exception below.
                    value = Integer.parseInt(tmpValue);
                }
                catch (NumberFormatException nfe)
                {
                    throw new GatewayInitializationException
                        (INVALID_PROPERTY_VALUE.toLocalizable(propName, 
                                                              tmpValue), 
                         nfe);
                }
            }
        }

        // The default passes through this same check, so a default missing from restrictions still
        // throws. With restrictions {0, 1, 2}, "2" returns 2, while "5" reaches the throw.
        for (int i=0; i < restrictions.length; i++)
        {
            if (value == restrictions[i])
                return value;
        }

        // The message shows the parsed number, so "007" is reported as "7".
        String strValue = ""+value;
        throw new GatewayInitializationException
            (INVALID_PROPERTY_VALUE.toLocalizable(propName, 
                                                  strValue));
    }

    public static long getRestrictedLong
        (
        Properties props,
        String propName,
        long defaultValue,
        long[] restrictions
        )
        throws GatewayInitializationException
    {
        // Same flow as getRestrictedInt, using 64-bit parsing and matching.
        long value;
        if (!props.containsKey(propName))
        {
            value = defaultValue;
        }
        else
        {
            String tmpValue = props.getProperty(propName);
            if (tmpValue == null || tmpValue.length() == 0)
            {
                value = defaultValue;
            }
            else
            {
                try
                {
                    value = Long.parseLong(tmpValue);
                }
                catch (NumberFormatException nfe)
                {
                    throw new GatewayInitializationException
                        (INVALID_PROPERTY_VALUE.toLocalizable(propName, 
                                                              tmpValue), 
                         nfe);
                }
            }
        }

        // Matching uses exact equality against every allowed value, in array order; duplicates in
        // the array are harmless.
        for (int i=0; i < restrictions.length; i++)
        {
            if (value == restrictions[i])
                return value;
        }

        String strValue = ""+value;
        throw new GatewayInitializationException
            (INVALID_PROPERTY_VALUE.toLocalizable(propName, 
                                                  strValue));
    }

    public static String getString
        (
        Properties props,
        String propName,
        String defaultValue
        )
    {
        // No parsing or validation, so this never throws; an empty value is returned as "" rather
        // than the default.
        return props.getProperty(propName, defaultValue);
    }

    public static int getInt
        (
        Properties props,
        String propName,
        int defaultValue
        )
        throws GatewayInitializationException
    {
        // Same absent-or-empty fallback as the restricted getters, without any allowed-value
        // check.
        if (!props.containsKey(propName))
        {
            return defaultValue;
        }
        else
        {
            String tmpValue = props.getProperty(propName);
            if (tmpValue == null || tmpValue.length() == 0)
            {
                return defaultValue;
            }
            else
            {
                try
                {
                    return Integer.parseInt(tmpValue);
                }
                catch (NumberFormatException nfe)
                {
                    // The original NumberFormatException is kept as the cause so the parse failure
                    // stays visible.
                    throw invalidPropertyValue(propName, tmpValue, nfe);
                }
            }
        }
    }

    public static long getLong
        (
        Properties props,
        String     propName,
        long       defaultValue
        )
        throws GatewayInitializationException
    {
        // Mirrors getInt but uses Long.parseLong, so values beyond the int range parse here.
        if (!props.containsKey(propName))
        {
            return defaultValue;
        }
        else
        {
            String tmpValue = props.getProperty(propName);
            if (tmpValue == null || tmpValue.length() == 0)
            {
                return defaultValue;
            }
            else
            {
                try
                {
                    return Long.parseLong(tmpValue);
                }
                catch (NumberFormatException nfe)
                {
                    throw invalidPropertyValue(propName, tmpValue, nfe);
                }
            }
        }
    }

    public static boolean getBoolean
        (
        Properties props,
        String propName,
        boolean defaultValue
        )
        throws GatewayInitializationException
    {
        if (!props.containsKey(propName))
        {
            return defaultValue;
        }
        else
        {
            String tmpValue = props.getProperty(propName);
            if (tmpValue == null || tmpValue.length() == 0)
            {
                return defaultValue;
            }
            else
            {
                // Matching is case-insensitive: "Yes", "TRUE" and "1" all give true, while "on" or
                // "2" throw.
                tmpValue = tmpValue.toLowerCase();
                if (tmpValue.equals("true") ||
                    tmpValue.equals("yes") ||
                    tmpValue.equals("1"))
                {
                    return true;
                }
                else if (tmpValue.equals("false") ||
                         tmpValue.equals("no") ||
                         tmpValue.equals("0"))
                {
                    return false;
                }
                else
                {
                    // No cause is attached here because the failure comes from matching, not from
                    // a parser exception.
                    throw invalidPropertyValue(propName, tmpValue);
                }
            }
        }
    }

    /**
     * Shared by getBoolean, which has no underlying exception to attach.
     */
    private static GatewayInitializationException invalidPropertyValue
        (
        String propertyName,
        String propertyValue
        )
    {
        return new GatewayInitializationException
            (INVALID_PROPERTY_VALUE.toLocalizable
             (propertyName, propertyValue));
    }

    /**
     * Used by getInt and getLong to wrap a parse failure while keeping it as the cause.
     */
    private static GatewayInitializationException invalidPropertyValue
        (
        String propertyName, 
        String propertyValue, 
        Exception cause
        )
    {
        return new GatewayInitializationException
            (INVALID_PROPERTY_VALUE.toLocalizable
             (propertyName, propertyValue), 
             cause);
    }
}
