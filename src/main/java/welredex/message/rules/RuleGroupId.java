package welredex.message.rules;

/**
 * Identifies a rule execution group.
 */
public interface RuleGroupId
{
	public String getName();
}
