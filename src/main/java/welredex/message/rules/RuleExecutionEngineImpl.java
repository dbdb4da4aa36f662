package welredex.message.rules;

import java.util.Collection;
import java.util.Vector;

/**
 * Base of the rule execution engines.
 */
abstract public class RuleExecutionEngineImpl implements RuleExecutionEngine
{
	/**
	 * @return the rules as the Vector the SQL engines take
	 */
	protected static Vector toVector(Collection rules)
	{
		if (rules == null || rules instanceof Vector)
			return (Vector)rules;
		return new Vector(rules);
	}
}
