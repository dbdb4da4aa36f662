package welredex.message.repository;

/**
 * The type names of message property values, as the admin writes them in exported messages.
 */
public class MessagePropertyHelper
{
  public static final String BOOL_TYPE = "boolean";
  public static final String BYTE_TYPE = "byte";
  public static final String SHORT_TYPE = "short";
  public static final String INT_TYPE = "int";
  public static final String LONG_TYPE = "long";
  public static final String FLOAT_TYPE = "float";
  public static final String DOUBLE_TYPE = "double";
  public static final String STR_TYPE = "string";
}
