/*
 * Turns an ExpressionNode tree back into condition text by recursive descent. The generic unparse
 * picks a typed overload by runtime class, and each overload appends its own keywords to one
 * shared StringBuffer and recurses into its children through the generic method. Parentheses
 * appear only where the tree holds a BracketedNode, so grouping in the output comes entirely from
 * the tree. An unrecognised node class raises IllegalArgumentException.
 */
package welredex.message.rules;

public class ExpressionNodeUnparser implements ConditionTokenTypes {

	public String unparse(ExpressionNode n)
	{
		StringBuffer sb = new StringBuffer();
		// The whole tree is written into this single buffer, so nested calls append in visiting
		// order.
		unparse(n, sb);
		return sb.toString();
	}

	public void unparse(ExpressionNode n, StringBuffer sb)
	{
		// Children are typed as ExpressionNode, so every recursive call lands here and is routed
		// to the matching overload. A null node matches no branch and fails with
		// NullPointerException at getClass.
		if (n instanceof ExpressionNode.NotNode)
			unparse((ExpressionNode.NotNode)n, sb);
		else if (n instanceof ExpressionNode.IsNullNode)
			unparse((ExpressionNode.IsNullNode)n, sb);
		else if (n instanceof ExpressionNode.NegateNode)
			unparse((ExpressionNode.NegateNode)n, sb);
		else if (n instanceof ExpressionNode.BracketedNode)
			unparse((ExpressionNode.BracketedNode)n, sb);
		else if (n instanceof ExpressionNode.AndOrNode)
			unparse((ExpressionNode.AndOrNode)n, sb);
		else if (n instanceof ExpressionNode.LikeNode)
			unparse((ExpressionNode.LikeNode)n, sb);
		else if (n instanceof ExpressionNode.InNode)
			unparse((ExpressionNode.InNode)n, sb);
		else if (n instanceof ExpressionNode.BetweenNode)
			unparse((ExpressionNode.BetweenNode)n, sb);
		else if (n instanceof ExpressionNode.CompareNode)
			unparse((ExpressionNode.CompareNode)n, sb);
		else if (n instanceof ExpressionNode.ArithNode)
			unparse((ExpressionNode.ArithNode)n, sb);
		else if (n instanceof ExpressionNode.IdentifierNode)
			unparse((ExpressionNode.IdentifierNode)n, sb);
		else if (n instanceof ExpressionNode.TokenNode)
			unparse((ExpressionNode.TokenNode)n, sb);
		else if (n instanceof ExpressionNode.RefNode)
			unparse((ExpressionNode.RefNode)n, sb);
		else if (n instanceof ExpressionNode.CastNode)
			unparse((ExpressionNode.CastNode)n, sb);
		else
			throw new IllegalArgumentException(n.getClass().getName());
	}

	public void unparse(ExpressionNode.NotNode n, StringBuffer sb)
	{
		sb.append("not ");
		unparse(n.node, sb);
	}

	public void unparse(ExpressionNode.IsNullNode n, StringBuffer sb)
	{
		unparse(n.node, sb);
		sb.append(" is null");
	}

	public void unparse(ExpressionNode.NegateNode n, StringBuffer sb)
	{
		sb.append("- ");
		unparse(n.node, sb);
	}

	public void unparse(ExpressionNode.BracketedNode n, StringBuffer sb)
	{
		sb.append('(');
		unparse(n.node, sb);
		sb.append(')');
	}

	public void unparse(ExpressionNode.AndOrNode n, StringBuffer sb)
	{
		unparse(n.lnode, sb);

		// A false or flag means the node is rendered as "and".
		if (n.or)
			sb.append(" or ");
		else
			sb.append(" and ");

		unparse(n.rnode, sb);
	}

	public void unparse(ExpressionNode.LikeNode n, StringBuffer sb)
	{
		unparse(n.node, sb);

		sb.append(" like ");
		sb.append(n.pattern);

		// A zero escape character means no escape clause is written, and the pattern is appended
		// as stored, with no quoting added. Example: escape '!' gives "x like <pattern> escape
		// '!'".
		if (n.escapeChar != (char)0)
		{
			sb.append(" escape '");
			sb.append(n.escapeChar);
			sb.append('\'');
		}
	}

	public void unparse(ExpressionNode.InNode n, StringBuffer sb)
	{
		unparse(n.node, sb);

		sb.append(" in (");
		// Elements are separated by a bare comma, and an empty list yields "in ()".
		for (int i = 0; i < n.strs.size(); i++)
		{
			if (i > 0)
				sb.append(',');
			unparse((ExpressionNode)n.strs.get(i), sb);
		}
		sb.append(')');
	}

	public void unparse(ExpressionNode.BetweenNode n, StringBuffer sb)
	{
		unparse(n.lnode, sb);
		sb.append(" between ");
		unparse(n.mnode, sb);
		sb.append(" and ");
		unparse(n.rnode, sb);
	}

	public void unparse(ExpressionNode.CompareNode n, StringBuffer sb)
	{
		unparse(n.lnode, sb);

		sb.append(' ');

		// The flags are written in the fixed order <, >, =, so lt with eq gives "a <= b" and lt
		// with gt gives "a <> b".
		if (n.lt)
			sb.append('<');
		if (n.gt)
			sb.append('>');
		if (n.eq)
			sb.append('=');

		sb.append(' ');

		unparse(n.rnode, sb);
	}

	public void unparse(ExpressionNode.ArithNode n, StringBuffer sb)
	{
		unparse(n.lnode, sb);

		sb.append(' ');

		// opid must be one of CROSS, DASH, STAR and SLASH; any other value throws.
		switch (n.opid)
		{
		case CROSS:
			sb.append('+');
			break;
		case DASH:
			sb.append('-');
			break;
		case STAR:
			sb.append('*');
			break;
		case SLASH:
			sb.append('/');
			break;
		default:
			throw new IllegalArgumentException();
		}

		sb.append(' ');

		unparse(n.rnode, sb);
	}

	public void unparse(ExpressionNode.TokenNode n, StringBuffer sb)
	{
		// Both branches append the value unchanged, so string tokens keep whatever quoting the
		// value already holds.
		switch (n.type)
		{
		case DataTypes.TYPE_STRING:
			sb.append(n.value);
			break;
		default:
			sb.append(n.value);
			break;
		}
	}

	public void unparse(ExpressionNode.IdentifierNode n, StringBuffer sb)
	{
		sb.append(n.value);
	}

	/**
	 * Only the referenced node is written.
	 */
	public void unparse(ExpressionNode.RefNode n, StringBuffer sb)
	{
		unparse(n.rnode, sb);
	}

	/**
	 * Only the operand is written, with no cast syntax.
	 */
	public void unparse(ExpressionNode.CastNode n, StringBuffer sb)
	{
		unparse(n.lnode, sb);
	}
}
