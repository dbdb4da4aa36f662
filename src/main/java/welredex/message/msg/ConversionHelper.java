package welredex.message.msg;

/** ConversionHelper provides helper methods to control casts and conversions. Unsupported
	source types are reported as MessageFormatExceptions */
public class ConversionHelper {
	/** getBoolean returns a boolean from an Object */
	public static boolean getBoolean(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + boolean.class);
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else if (value instanceof String) {
			// Boolean.valueOf gives true only for "true" in any letter case; every other string,
			// such as "yes" or "1", gives false.
			return (Boolean.valueOf(value.toString())).booleanValue();
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + boolean.class);
		}
	}

	/** getByte returns a byte from an Object */
	public static byte getByte(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + byte.class);
		} else if (value instanceof Byte) {
			return ((Byte) value).byteValue();
		} else if (value instanceof String) {
			// A string that is not a valid byte, such as "128", throws NumberFormatException, not
			// MessageFormatException; the other parse calls behave the same way.
			return Byte.parseByte(value.toString());
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + byte.class);
		}
	}

	/** getShort returns a short from an Object */
	public static short getShort(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + short.class);
		} else if (value instanceof Short) {
			return ((Short) value).shortValue();
		} else if (value instanceof Byte) {
			// Only widening is accepted: a Byte becomes a Short, but an Integer is rejected even
			// when its value would fit.
			return new Short(((Byte) value).byteValue()).shortValue();
		} else if (value instanceof String) {
			return Short.parseShort(value.toString());
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + short.class);
		}
	}

	/** getInt returns an int from an Object */
	public static int getInt(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + int.class);
		} else if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Short) {
			return new Integer(((Short) value).shortValue()).intValue();
		} else if (value instanceof Byte) {
			return new Integer(((Byte) value).byteValue()).intValue();
		} else if (value instanceof String) {
			return Integer.parseInt(value.toString());
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + int.class);
		}
	}

	/** getLong returns a long from an Object */
	public static long getLong(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + long.class);
		} else if (value instanceof Long) {
			return ((Long) value).longValue();
		} else if (value instanceof Integer) {
			// Integer, Short and Byte all widen to long without loss.
			return new Integer(((Integer) value).intValue()).longValue();
		} else if (value instanceof Short) {
			return new Short(((Short) value).shortValue()).longValue();
		} else if (value instanceof Byte) {
			return new Byte(((Byte) value).byteValue()).longValue();
		} else if (value instanceof String) {
			return Long.parseLong(value.toString());
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + long.class);
		}
	}

	/** getChar returns a char from an Object */
	public static char getChar(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + char.class);
		} else if (value instanceof Character) {
			// Unlike the numeric getters, this accepts no String form.
			return ((Character) value).charValue();
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + char.class);
		}
	}

	/** getFloat returns a float from an Object */
	public static float getFloat(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + float.class);
		} else if (value instanceof Float) {
			return ((Float) value).floatValue();
		} else if (value instanceof String) {
			return Float.parseFloat(value.toString());
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + float.class);
		}
	}

	/** getDouble returns a double from an Object */
	public static double getDouble(Object value) throws MessageFormatException {
		if (null == value) {
			throw new MessageFormatException(
				"Cannot convert null to: " + double.class);
		} else if (value instanceof Double) {
			return ((Double) value).doubleValue();
		} else if (value instanceof Float) {
			// Widening keeps the float's binary value, so 0.1f becomes 0.10000000149011612, not
			// 0.1.
			return new Float(((Float) value).floatValue()).doubleValue();
		} else if (value instanceof String) {
			return Double.parseDouble(value.toString());
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: " + double.class);
		}
	}

	/** getString returns a string from an Object */
	public static String getString(Object value) throws MessageFormatException {
		if (null == value) {
			// Null passes through here, while the primitive getters throw because they have no
			// null to return.
			return null;
		} else if (value.getClass().isArray()) {
			throw new MessageFormatException(
				"Cannot convert "
					+ value.getClass()
					+ " to: "
					+ String.class);
		} else {
			return value.toString();
		}
	}
	/** getObject returns an Object from an Object */
	public static Object getObject(Object value) throws MessageFormatException {
		return value;
	}

	/** getBytes returns a byte array from an Object */
	public static byte[] getBytes(Object value) throws MessageFormatException {
		if (null == value) {
			return null;
		} else if (value instanceof byte[]) {
			// The cast returns the caller's own array, not a copy, unlike getObject(byte[]).
			return (byte[]) value;
		} else {
			throw new MessageFormatException(
				"Cannot convert " + value.getClass() + " to: byte[]");
		}
	}

	/** getObject returns an Object from a boolean */
	public static Object getObject(boolean value) {
		return new Boolean(value);
	}
	/** getObject returns an Object from a byte */
	public static Object getObject(byte value) {
		return new Byte(value);
	}

	/** getObject returns an Object from a short */
	public static Object getObject(short value) {
		return new Short(value);
	}

	/** getObject returns an Object from an int */
	public static Object getObject(int value) {
		return new Integer(value);
	}

	/** getObject returns an Object from a long */
	public static Object getObject(long value) {
		return new Long(value);
	}

	/** getObject returns an Object from a char */
	public static Object getObject(char value) {
		return new Character(value);
	}

	/** getObject returns an Object from a float */
	public static Object getObject(float value) {
		return new Float(value);
	}

	/** getObject returns an Object from a double */
	public static Object getObject(double value) {
		return new Double(value);
	}

	/** getObject returns an Object from a String */
	public static Object getObject(String value) {
		return value;
	}

	/** getObject returns a copy of part of a byte array */
	public static Object getObject(byte[] content, int offset, int size) {
		byte[] copy = new byte[size];
		// Copies size bytes starting at offset; with 10 bytes of content, offset 2 and size 3 copy
		// indices 2 to 4. An offset plus size beyond content.length throws
		// IndexOutOfBoundsException.
		System.arraycopy(content, offset, copy, 0, size);
		return copy;
	}

	/** getObject returns a copy of a byte array */
	public static Object getObject(byte[] value) {
		// The copy keeps later changes to the caller's array out of the result; a null value
		// throws NullPointerException here.
		int size = value.length;
		byte[] copy = new byte[size];
		System.arraycopy(value, 0, copy, 0, size);
		return copy;
	}
}
