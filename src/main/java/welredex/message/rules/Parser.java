/*
 * Base for recursive-descent parsers that read tokens from a Scanner chosen by the subclass. A
 * one-token lookahead is kept in next: peekToken fills it without consuming, nextToken hands it
 * out and clears it. defaultParse resets that lookahead, parses one expression and then requires
 * end of input.
 */
package welredex.message.rules;

import welredex.message.MessageResources;

/**
 * Abstract base class for parsers.
 * @see Scanner
 *
 */
abstract public class Parser
	implements Scanner.TokenTypes, MessageResources.Keys
{
	public static class ParserException extends Exception
	{
		public ParserException()
		{
		}

		public ParserException(String msg)
		{
			super(msg);
		}
	}

	static class Node
	{
	}

	protected Scanner scanner;
	protected Scanner.Token next;

	public Parser()
	{
		// createScanner runs during base construction, before the subclass's own field
		// initializers.
		scanner = createScanner();
	}

	/**
	 * @return the root node after successful parse
	 */
	abstract public Node parse(String input)
		throws ParserException;

	/**
	 * Default parsing method. Invoke {@link #parseExpression()}
	 */
	public Node defaultParse(String input)
		throws ParserException
	{
		// Drops any lookahead left from a previous parse so it is not mixed with the new input.
		next = null;
		scanner.setInput(input);
		Scanner.Token token = peekToken();
		// Empty input yields null instead of an error.
		if (token.id == EOI)
			return null;
		Node node = parseExpression();
		if (node == null)
			return null;
		token = nextToken();
		// Tokens left after a complete expression are rejected.
		if (token.id != EOI)
			unexpected(token);
		return node;
	}

	abstract protected Scanner createScanner();

	abstract protected Node parseExpression()
		throws ParserException;

	protected Scanner.Token peekToken()
		throws ParserException
	{
		if (next == null)
			return next = scanner.nextToken();
		else
			return next;
	}

	protected Scanner.Token nextToken()
		throws ParserException
	{
		if (next == null)
			return scanner.nextToken();
		else
		{
			Scanner.Token t = next;
			next = null;
			return t;
		}
	}

	protected Scanner.Token matchToken(int id)
		throws ParserException
	{
		Scanner.Token t = nextToken();
		if (t.id != id)
		{
			unexpected(t);
			// unexpected always throws, so this return is never reached.
			return null;
		}
		else
			return t;
	}

	protected int matchInteger()
		throws ParserException
	{
		// A value outside int range, such as "99999999999", throws NumberFormatException rather
		// than ParserException.
		return Integer.parseInt(matchToken(INTEGER).value);
	}

	protected void unexpected(Scanner.Token t)
		throws ParserException
	{
		// The message carries both the offending token and the whole input text.
		throw new ParserException(MessageResources.Keys.UNEXPECTED_TOKEN.
			toString(t.value, scanner.getInput()));
	}

	protected void unexpectedEOI()
		throws ParserException
	{
		throw new ParserException(MessageResources.Keys.UNEXPECTED_EOI.
			toString(scanner.getInput()));
	}
}
