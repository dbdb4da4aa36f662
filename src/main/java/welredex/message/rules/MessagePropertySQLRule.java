package welredex.message.rules;

import java.util.Set;

/**
 * A condition over messages and their properties, with its SQL form once unparsed.
 */
public class MessagePropertySQLRule
{
	/**
	 * The parsed condition.
	 */
	ExpressionNode source;

	/**
	 * The condition as SQL, cached on first use.
	 */
	String sqlCondition;

	/**
	 * Upper-case names of the message properties the condition refers to.
	 */
	Set propRefs;
}
