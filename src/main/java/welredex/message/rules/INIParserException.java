package welredex.message.rules;

/**
 * Reports a malformed INI text, or a fault raised by the listener.
 */
public class INIParserException extends Exception
{
	public INIParserException(String msg)
	{
		super(msg);
	}

	public INIParserException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
