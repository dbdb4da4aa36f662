package welredex.message.rules;

import welredex.message.MessageResources;

import java.util.HashMap;

import static welredex.message.rules.Scanner.TokenTypes.*;

/**
 * Used by Parser to convert text into tokens for processing.
 *<P>
 * Contains a minimal implementation of a lexical scanner.  The 
 * scanner is designed as a base class and requires a small bit
 * of hand-coded logic to make this minimal scanner work the way
 * you want.
 *
 */
public abstract class Scanner
	implements MessageResources.Keys {

	/**
	 * This class defines an information token passed to us by the scanner.
	 * It stores both the token id of the token and the string representation of the token.
	 * 
	 */
	static class Token {
		/**
		 * A TokenTypes value, or a subclass's own type numbered above LAST_TOKEN_TYPE.
		 */
		int		id;
		String	value;

		Token( int inid, String val ) {
			id = inid;
			value = val;
		}
	}

	/**
	 * Shared instance returned at every end of input.
	 */
	public static Token tokenEOI = new Token( EOI, "" );  // end of input token

	protected StringBuffer in;				// the input we're processing
	protected int index;					// index of next character to process
	/**
	 * getReserved upper-cases the word before lookup, so words must be registered in upper case to
	 * be found.
	 */
	protected HashMap reserved = new HashMap();	// map between reserved keywords and tokens

	//************************************************************
	// This section handles the input and declares the abstract
	// method you must define
	//************************************************************

	/**
	 * Change the input string that is handed to this scanner.
	 * @param str The input string to be processed.
	 */
	public void setInput( String str )
	{
		// Copies the input and restarts scanning at position 0.
		this.in = new StringBuffer( str );
		this.index = 0;
	}

	/**
	 * Return the current input string.
	 * @return The input string to be processed.
	 */
	public String getInput() 
	{
		return in.toString();
	}

	/**
	 * Scan the next token.
	 * @return the next token.
	 */
	public abstract Token nextToken() throws Parser.ParserException;

	//************************************************************
	// This collection of methods support the scanner, but are
	// not necessarily directly called by the parser.
	//************************************************************

	/**
	 * Add a reserved word.  
	 */
	public Token addReserved( int type, String word )
	{
		Token token = new Token( type, word );
		// Registering the same word again replaces the earlier token.
		reserved.put( word, token );
		return token;
	}

	/**
	 * Add a set of reserved words.
	 * @param id Type to be used for the token associated with these reserved words.
	 * @param representation String to use to represent this token for debugging purposes.
	 * @param words A set of words to associate with this token type.
	 */
	public Token addReserved( int id, String representation, String[] words )
	{
		// One token is shared by all the words, so its value is the representation, not the word
		// actually scanned.
		Token t = new Token( id, representation );
		for( int i=0; i<words.length; i++ )
		{
			reserved.put( words[i], t );
		}
		return t;
	}

	/**
	 * Report an unexpected token.
	 */
	protected void unexpected( String what )
		throws Parser.ParserException
	{
		throw new Parser.ParserException( UNEXPECTED_TOKEN.toString( what, getInput() ) );
	}

	/**
	 * Report an unterminated input.
	 */
	protected void unterminatedString( )
		throws Parser.ParserException
	{
		throw new Parser.ParserException( UNTERMINATED_STR.toString( getInput() ) );
	}

	/**
	 * Look up a token in the reserved word list.
	 */
	protected Token getReserved( String word )
	{
		return (Token) reserved.get( word.toUpperCase() );
	}

	/**
	 * Create a token for an identifier string.
	 */
	protected Token createIdentifier( String idstr )
		throws Parser.ParserException {
		return new Token( Scanner.TokenTypes.IDENTIFIER, idstr );
	}

	//************************************************************
	// This section contains some default implementation that can
	// be helpful in supporting the derivation of the abstract 
	// nextToken() method.
	//************************************************************

	/**
	 * Skip white-space, scan the next tokenn and return it 
	 * (or an end-of-input token is out of input).
	 * @return The next token.
	 */
	protected Token defaultNextToken()
		throws Parser.ParserException
	{
		// skip white space
		skipWhiteSpace();

		// check for end of input
		if( index >= in.length() )
		{
			return tokenEOI;
		}

		// look at the next character
		char ch = in.charAt( index++ );

		// quoted strings
		if ( ch == '\'' )
		{
			return scanQuoted( ch );
		}

		// numbers
		if ( Character.isDigit( ch ) )
		{
			// Only decimal digits are handled. "-5" and "1.5" therefore scan as several tokens.
			return scanNumber( ch );
	    }

		// identifiers
		if ( Character.isJavaIdentifierStart( ch ) )
		{
			return scanIdentifier( ch );
		}

		// default: reserved token of this character
		return scanOther( ch );
	}

	/**
	 * Skip the white space.
	 */
	protected void skipWhiteSpace()
	   throws Parser.ParserException
	{
		char ch;
		
		while ( index < in.length() )
		{
			ch = in.charAt(index);
	        switch ( ch )
	        {
	        case ' ':
	        case '\t':
	        case '\n':
	        case '\r':
	        case '\f':
	            index++;
	            break;
	        default:
				return;
	        }
		}
	}

	/**
	 * Read a quoted string.
	 */
	protected Token scanQuoted( char ch )
		throws Parser.ParserException
	{
		StringBuffer buffer = new StringBuffer();

		// Add quote to buffer
		buffer.append( ch );

		// scan the rest of quoted string.
		for (;;) 
		{
			// If out of input then it's an unterminated string
			if ( index >= in.length() )
			{
				// unterminatedString always throws, so charAt below is never reached past the end.
				unterminatedString();
		    }

			// Get the next char and add to buffer
			char next = in.charAt( index++ );
			buffer.append( next );
		  
		    if ( next == ch )
			{
				// a doubled quote is part of the string
				if( index < in.length()
				&&  in.charAt(index) == ch )
				{
					buffer.append( next );
					index++;
					continue;
				}
				// Done reading quote string
				break;
			}
		}
		  
		// The value keeps its surrounding quotes and doubled inner quotes.
		return new Token( QUOTED, buffer.toString() );
	}
     

	/**
	 * Read a number.
	 */
	protected Token scanNumber( char ch )
		throws Parser.ParserException
	{
		StringBuffer sb = new StringBuffer();

		// Append digit to the buffer
		sb.append( ch );

		// append additional digits
		while ( index < in.length() )
		{
			ch = in.charAt(index);
			if( Character.isDigit(ch) )
			{
				index++;
				sb.append( ch );
			}
			else
			{
				break;
			}
		}

		// Create INTEGER token
		String strNumber = sb.toString();
		// Digits stay as text, so long numbers never overflow here.
		return new Token( INTEGER, strNumber );
	}

    /*
	 * ch is a Java identifier start character
	 */
	protected Token scanIdentifier( char ch )
		throws Parser.ParserException
	{
		StringBuffer buffer = new StringBuffer();
		Token reservedToken;

		// Append init char
		buffer.append( ch );

		// scan remaining (java) identifier part chars
		while ( index < in.length() )
		{
			ch = in.charAt( index );
			if( Character.isJavaIdentifierPart( ch ) )
			{
				index++;
				buffer.append( ch );
			}
			else
			{
				break;
			}
		}

		// Create IDENTIFIER token or return reserved token
		String idstr = buffer.toString();

		// Reserved words match case-insensitively. Other identifiers keep their original case.
		if( (reservedToken=getReserved(idstr)) == null )
		{
			return createIdentifier( idstr );
		}
		return reservedToken;
	}

    /*
	 * ch is punctuation?
	 */
	protected Token scanOther( char ch )
		throws Parser.ParserException
	{
		// see if it's a "reserved" token
		String what = String.valueOf( ch );
		// Only single-character punctuation is looked up. Multi-character operators need subclass
		// handling.
		Token tok = getReserved( what );

		// if not a reserved token then it's unexpected
		if( tok == null )
		{
			unexpected( what );
			// unexpected always throws, so this return is never reached.
			return null;
		}

		// Return reserved token that represents this character
		return tok;
	}

	/**
	 * Defines information about the types for tokens used by the scanner
	 */
	interface TokenTypes
	{
		public static final int EOI = 0;			// end of input
		public static final int INTEGER = 1;
		public static final int QUOTED = 2;
		public static final int IDENTIFIER = 3;

		// Last token type ... extensions are required to use NAMESPACE [LAST_TOKEN_TYPE +1] and over
		public static final int LAST_TOKEN_TYPE = 3;
	}    
  
}
