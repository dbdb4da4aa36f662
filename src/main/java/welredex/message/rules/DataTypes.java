package welredex.message.rules;

/**
 * Types of condition expressions, as returned by {@link ExpressionNode#getType()}.
 */
public interface DataTypes
{
	public static final int TYPE_UNTYPED = 0;
	public static final int TYPE_STRING = 1;
	public static final int TYPE_EXACT_NUMERIC = 2;
	public static final int TYPE_APPROX_NUMERIC = 4;
	public static final int TYPE_BOOLEAN = 5;
}
