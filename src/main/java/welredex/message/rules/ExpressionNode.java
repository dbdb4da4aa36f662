package welredex.message.rules;

import java.util.Vector;

/**
 * Node of a parsed condition. {@link #getType()} gives the type of the value the
 * node stands for, one of {@link DataTypes}.
 */
public abstract class ExpressionNode extends Parser.Node implements DataTypes
{
	public abstract int getType();

	/**
	 * A node over one operand.
	 */
	public static abstract class UnaryNode extends ExpressionNode
	{
		ExpressionNode node;

		UnaryNode(ExpressionNode node)
		{
			this.node = node;
		}
	}

	public static class NotNode extends UnaryNode
	{
		NotNode(ExpressionNode node)
		{
			super(node);
		}

		public int getType()
		{
			return TYPE_BOOLEAN;
		}
	}

	public static class IsNullNode extends UnaryNode
	{
		IsNullNode(ExpressionNode node)
		{
			super(node);
		}

		public int getType()
		{
			return TYPE_BOOLEAN;
		}
	}

	public static class NegateNode extends UnaryNode
	{
		NegateNode(ExpressionNode node)
		{
			super(node);
		}

		public int getType()
		{
			return node.getType();
		}
	}

	public static class BracketedNode extends UnaryNode
	{
		BracketedNode(ExpressionNode node)
		{
			super(node);
		}

		public int getType()
		{
			return node.getType();
		}
	}

	/**
	 * node LIKE pattern; the pattern keeps its quotes, an escape character of 0 means none.
	 */
	public static class LikeNode extends UnaryNode
	{
		String pattern;
		char escapeChar;

		LikeNode(ExpressionNode node, String pattern, char escapeChar)
		{
			super(node);
			this.pattern = pattern;
			this.escapeChar = escapeChar;
		}

		public int getType()
		{
			return TYPE_BOOLEAN;
		}
	}

	/**
	 * node IN (strs); strs holds TokenNodes.
	 */
	public static class InNode extends UnaryNode
	{
		Vector strs;

		InNode(ExpressionNode node, Vector strs)
		{
			super(node);
			this.strs = strs;
		}

		public int getType()
		{
			return TYPE_BOOLEAN;
		}
	}

	/**
	 * A node over two operands.
	 */
	public static abstract class BinaryNode extends ExpressionNode
	{
		ExpressionNode lnode;
		ExpressionNode rnode;

		BinaryNode(ExpressionNode lnode, ExpressionNode rnode)
		{
			this.lnode = lnode;
			this.rnode = rnode;
		}
	}

	public static class AndOrNode extends BinaryNode
	{
		boolean or;

		AndOrNode(ExpressionNode lnode, ExpressionNode rnode, boolean or)
		{
			super(lnode, rnode);
			this.or = or;
		}

		public int getType()
		{
			return TYPE_BOOLEAN;
		}
	}

	/**
	 * Comparison; the flags combine into the operator, gt and lt together meaning "<>".
	 */
	public static class CompareNode extends BinaryNode
	{
		boolean gt;
		boolean eq;
		boolean lt;

		CompareNode(ExpressionNode lnode, ExpressionNode rnode, boolean gt, boolean eq, boolean lt)
		{
			super(lnode, rnode);
			this.gt = gt;
			this.eq = eq;
			this.lt = lt;
		}

		public int getType()
		{
			return TYPE_BOOLEAN;
		}
	}

	/**
	 * Arithmetic; opid is the operator's token id.
	 */
	public static class ArithNode extends BinaryNode
	{
		int opid;

		ArithNode(ExpressionNode lnode, ExpressionNode rnode, Scanner.Token op)
		{
			super(lnode, rnode);
			this.opid = op.id;
		}

		public int getType()
		{
			int l = lnode.getType(), r = rnode.getType();
			if (l == TYPE_APPROX_NUMERIC || r == TYPE_APPROX_NUMERIC)
				return TYPE_APPROX_NUMERIC;
			if (l == TYPE_EXACT_NUMERIC && r == TYPE_EXACT_NUMERIC)
				return TYPE_EXACT_NUMERIC;
			return TYPE_UNTYPED;
		}
	}

	/**
	 * lnode BETWEEN mnode AND rnode.
	 */
	public static class BetweenNode extends BinaryNode
	{
		ExpressionNode mnode;

		BetweenNode(ExpressionNode lnode, ExpressionNode mnode, ExpressionNode rnode)
		{
			super(lnode, rnode);
			this.mnode = mnode;
		}

		public int getType()
		{
			return TYPE_BOOLEAN;
		}
	}

	/**
	 * lnode.rnode: a property of a network (ias_Network) or of an object.
	 */
	public static class RefNode extends BinaryNode
	{
		RefNode(ExpressionNode lnode, ExpressionNode rnode)
		{
			super(lnode, rnode);
		}

		public int getType()
		{
			return TYPE_UNTYPED;
		}
	}

	/**
	 * CAST(lnode AS rnode), rnode being the IdentifierNode of the type.
	 */
	public static class CastNode extends BinaryNode
	{
		CastNode(ExpressionNode lnode, IdentifierNode type)
		{
			super(lnode, type);
		}

		public int getType()
		{
			return TYPE_UNTYPED;
		}
	}

	public static class IdentifierNode extends ExpressionNode
	{
		String value;

		IdentifierNode(String value)
		{
			this.value = value;
		}

		public int getType()
		{
			return TYPE_UNTYPED;
		}
	}

	/**
	 * A literal of the given type, with its text as written.
	 */
	public static class TokenNode extends ExpressionNode
	{
		int type;
		String value;

		TokenNode(int type, String value)
		{
			this.type = type;
			this.value = value;
		}

		public int getType()
		{
			return type;
		}
	}
}
