package welredex.message.rules;

import java.util.Collection;

/**
 * Applies the rules of a group to the messages of that group's client.
 */
public interface RuleExecutionEngine
{
	/**
	 * @param rgid the rule group whose client the rules are applied for
	 * @param rules the {@link MessagePropertySQLRule} rules to apply
	 * @param filterPolicy 1: no rules match no message; 2: no rules match every message
	 */
	public void evaluateRules(RuleGroupId rgid, Collection rules, int filterPolicy)
		throws RuleProcessingException;
}
