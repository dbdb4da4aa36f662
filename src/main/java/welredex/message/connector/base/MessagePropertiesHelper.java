package welredex.message.connector.base;

import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;

/**
 * This class provides methods that retrieve properties from
 * in-coming QAM messages. The methods wrap QAMessageExceptions
 * into StatusResults.
 *
 * The methods in this class retrieve a property from the in-coming
 * QAM message and "massage" the value. For example, the methods have
 * a default value that they return if the property does not exist.
 * Some methods have a restricted set of values that are acceptable.
 */
public class MessagePropertiesHelper implements MessageResources.Keys
{
	
/* static methods */


/**
 * This method retrieves a string property with a value that must be one of several
 * possible values. An exception is thrown if the string value is not one of the
 * possible string values.
 *
 * @param a_msg in-coming QAM message
 * @param a_propName name of the property that will be read
 * @param a_defaultValue default value of the property that will be returned
 * if the property is not present in the message
 * @param a_possibleValues acceptable possible values for the string. The case of
 * the value is ignored, so the strings should all be lowercase.
 * @returns current value of the property, converted to lowercase
 * @exception StatusResult thrown if the property value is not in a_possibleValues
 */
	public static String getRestrictedString(QAMessage a_msg,
			String a_propName, String a_defaultValue,
			String a_possibleValues[]) throws StatusResult
	{
		// Read the property from the message
		String value;
		try
		{
			// A missing property falls back to a_defaultValue. The fallback must be non-null,
			// because it is lowercased below.
			if (a_msg.propertyExists(a_propName))
			{
				value = a_msg.getStringProperty(a_propName);
			}
			else
			{
				value = a_defaultValue;
			}
		}
		catch (QAMessageException qme)
		{
			// A read or type failure becomes MALFORMED_MESSAGE, naming the property and carrying
			// the reader's message and the cause.
			throw new StatusResult(
					StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName,qme.getMessage()),
					qme);
		}

		// Matching is case-insensitive only because the value is lowercased. An entry like "Yes"
		// in a_possibleValues can never match. The value returned is the lowercased one.
		value = value.toLowerCase();
		// The default is checked too, so a default outside a_possibleValues makes every message
		// without the property fail. An empty array rejects everything.
		for (int i=0; i < a_possibleValues.length; i++)
		{
			if (value.equals(a_possibleValues[i]))
			{
				return value;
			}
		}
		throw new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0L,
			MSG_PROP_PROB.toLocalizable(a_propName, value));
	}
	

/**
 * This method retrieves an integer property whose vaue must be one of several
 * possible integer values. An exception is thrown if the integer value is not
 * present in the possible values.
 *
 * @param a_msg in-coming QAM message
 * @param a_propName name of the property that will be read
 * @param a_defaultValue default value of the property that will be returned
 * if the property is not present in the message
 * @param a_possibleValues acceptable possible values for the integer
 * @returns current value of the property
 * @exception StatusResult thrown if the property value is not in a_possibleValues
 */
	public static int getRestrictedInt(QAMessage a_msg,
			String a_propName, int a_defaultValue, int a_possibleValues[])
			throws StatusResult
	{
		// Read the property from the message
		int value;
		try
		{
			if (a_msg.propertyExists(a_propName))
			{
				value = a_msg.getIntProperty(a_propName);
			}
			else
			{
				value = a_defaultValue;
			}
		}
		catch (QAMessageException qme)
		{
			throw new StatusResult(
					StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName,qme.getMessage()),
					qme);
		}

		// Exact numeric match. The default must also appear in a_possibleValues to be accepted.
		for (int i=0; i < a_possibleValues.length; i++)
		{
			if (value == a_possibleValues[i])
			{
				return value;
			}
		}
		// The rejected number is reported as its decimal text, for example 7 becomes "7".
		throw new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0L,
			MSG_PROP_PROB.toLocalizable(a_propName, ""+value));
	}
	

/**
 * This method retrieves a long value property whose vaue must be one of several
 * possible long values. An exception is thrown if the long value is not
 * present in the possible values.
 *
 * @param a_msg in-coming QAM message
 * @param a_propName name of the property that will be read
 * @param a_defaultValue default value of the property that will be returned
 * if the property is not present in the message
 * @param a_possibleValues acceptable possible values for the long
 * @returns current value of the property
 * @exception StatusResult thrown if the property value is not in a_possibleValues
 */
	public static long getRestrictedLong(QAMessage a_msg,
			String a_propName, long a_defaultValue, long a_possibleValues[])
			throws StatusResult
	{
		// Read the property from the message
		long value;
		try
		{
			if (a_msg.propertyExists(a_propName))
			{
				value = a_msg.getLongProperty(a_propName);
			}
			else
			{
				value = a_defaultValue;
			}
		}
		catch (QAMessageException qme)
		{
			throw new StatusResult(
					StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName,qme.getMessage()),
					qme);
		}

		// Same rule as getRestrictedInt: the default is validated like any read value.
		for (int i=0; i < a_possibleValues.length; i++)
		{
			if (value == a_possibleValues[i])
			{
				return value;
			}
		}
		throw new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0L,
			MSG_PROP_PROB.toLocalizable(a_propName, ""+value));
	}
	

/**
 * This method retrieves a string property whose value can be any string.
 * 
 * @param a_msg in-coming QAM message
 * @param a_propName name of the property that will be read
 * @param a_defaultValue default value of the property that will be returned
 * if the property is not present in the message
 * @returns current value of the property
 * @exception StatusResult thrown if the message has a property that is
 * its wrong data type
 */
	public static String getString(QAMessage a_msg,
				String a_propName, String a_defaultValue)
				throws StatusResult
	{
		// Read the property from the message
		try
		{
			// No validation is done: any string, or a null default, is returned as is.
			if (a_msg.propertyExists(a_propName))
			{
				return a_msg.getStringProperty(a_propName);
			}
			else
			{
				return a_defaultValue;
			}
		}
		catch (QAMessageException qme)
		{
			throw new StatusResult(
					StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName,qme.getMessage()),
					qme);
		}
	}
		


/**
 * This method retrieves an integer property whose vaue can be any integer.
 * 
 * @param a_msg in-coming QAM message
 * @param a_propName name of the property that will be read
 * @param a_defaultValue default value of the property that will be returned
 * if the property is not present in the message
 * @returns current value of the property
 * @exception StatusResult thrown if the message has a property that is
 * its wrong data type
 */
	public static int getInt(QAMessage a_msg,
				String a_propName, int a_defaultValue)
				throws StatusResult
	{
		// Read the property from the message
		try
		{
			// A property stored as another type is reported through the catch below as
			// MALFORMED_MESSAGE.
			if (a_msg.propertyExists(a_propName))
			{
				return a_msg.getIntProperty(a_propName);
			}
			else
			{
				return a_defaultValue;
			}
		}
		catch (QAMessageException qme)
		{
			throw new StatusResult(
					StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName,qme.getMessage()),
					qme);
		}
	}
		

/**
 * This method retrieves a long value property whose vaue can be any long.
 * 
 * @param a_msg in-coming QAM message
 * @param a_propName name of the property that will be read
 * @param a_defaultValue default value of the property that will be returned
 * if the property is not present in the message
 * @returns current value of the property
 * @exception StatusResult thrown if the message has a property that is
 * its wrong data type
 */
	public static long getLong(QAMessage a_msg,
				String a_propName, long a_defaultValue)
				throws StatusResult
	{
		// Read the property from the message
		try
		{
			if (a_msg.propertyExists(a_propName))
			{
				return a_msg.getLongProperty(a_propName);
			}
			else
			{
				return a_defaultValue;
			}
		}
		catch (QAMessageException qme)
		{
			throw new StatusResult(
					StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName,qme.getMessage()),
				qme);
		}
	}
		

/**
 * This method retrieves a boolean property whose vaue can be any boolean
 * 
 * @param a_msg in-coming QAM message
 * @param a_propName name of the property that will be read
 * @param a_defaultValue default value of the property that will be returned
 * if the property is not present in the message
 * @returns current value of the property
 * @exception StatusResult thrown if the message has a property that is
 * its wrong data type
 */
	public static boolean getBoolean(QAMessage a_msg,
				String a_propName, boolean a_defaultValue)
				throws StatusResult
	{
		// Read the property from the message
		try
		{
			// The default is returned only when the property is absent, not when it is unreadable.
			if (a_msg.propertyExists(a_propName))
			{
				return a_msg.getBooleanProperty(a_propName);
			}
			else
			{
				return a_defaultValue;
			}
		}
		catch (QAMessageException qme)
		{
			throw new StatusResult(
					StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName,qme.getMessage()),
				qme);
		}
	}
		


/* Private methods */
	
	
	/**
	 * This method creates a StatusResult object for when the value
	 * of a property is wrong.
	 * 
	 * @param a_propName name of the property that had the wrong value
	 * @param a_badValue string represenation of the bad value.
	 */
	private static StatusResult invalidPropertyValue(String a_propName, String a_badValue)
	{
		// Builds the same MALFORMED_MESSAGE result that the public methods build inline, with the
		// bad value as the second message argument.
		return new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName, a_badValue));
	}
	
	
	/**
	 * This method creates a StatusResult object for when the value
	 * of a property is wrong.
	 * 
	 * @param a_propName name of the property that had the wrong value
	 * @param a_exception the exception that got thrown while reading the value.
	 */
	private static StatusResult invalidPropertyValue(String a_propName, Exception a_exception)
	{
		// Uses the exception's message as the second argument and keeps the exception as the
		// cause.
		return new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0L,
					MSG_PROP_PROB.toLocalizable(a_propName, a_exception.getMessage()), a_exception);
	}
}
