package welredex.message.rules;

/**
 * Reports a fault in loading, parsing or evaluating transmission rules.
 */
public class RuleProcessingException extends Exception
{
	public RuleProcessingException(String msg)
	{
		super(msg);
	}

	public RuleProcessingException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	public RuleProcessingException(Throwable cause)
	{
		super(cause.getMessage(), cause);
	}
}
