package welredex.message.rules;

/**
 * Identifies the rule execution group of one client. Ids compare by name, because
 * ExecutionManager looks groups up with fresh instances.
 */
public class UserRuleGroupId implements RuleGroupId
{
	private String name;

	public UserRuleGroupId(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean equals(Object o)
	{
		return (o instanceof UserRuleGroupId) && name.equals(((UserRuleGroupId)o).name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
