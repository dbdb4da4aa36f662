/*
 * Static string helpers for escaped tokens, prefixes and hex text. escape and appendToken write
 * tokens in which the delimiter and the escape character are each preceded by the escape
 * character. nextToken reads such text back one delimiter at a time, removing the escapes. The hex
 * helpers format ints and bytes as fixed-width uppercase digits, while bytesToHexString writes
 * lowercase, wrapped output.
 */
package welredex.common;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public final class StringUtils
{
	// Prefixes every escChar and every escEsc in the string with escEsc.
	public static final String escape(final String  str,
	                                  final char    escChar,
	                                  final char    escEsc)
	{
		if ( str == null )
			return null;

		// Each step takes whichever of the two characters comes first. When escChar and escEsc are
		// the same character, the two indexes are equal and escChar is chosen.
		int  ndx = str.indexOf(escChar);
		int escNdx = str.indexOf(escEsc );

		char escOne;
		if ( ndx >= 0 && (escNdx < 0 || escNdx >= ndx) ) {
			escOne = escChar;
		} else {
			escOne = escEsc;
			ndx =  escNdx;
		}

		// With neither character present, the same String instance is returned without building a
		// copy.
		if ( ndx < 0 )
			return str;

		final int      length = str.length();
		final StringBuffer  b = new StringBuffer(length + 10);
		int  i = 0;
		// Each pass copies the plain text before ndx, writes escEsc and the found character, and
		// resumes one past it. For example, escape("a,b\\c", ',', '\\') gives "a\\,b\\\\c".
		while ( true ) {
			if ( i < ndx )
				b.append(str.substring(i, ndx));
			b.append(escEsc);
			b.append(escOne);
			i = ndx + 1;
			if ( i >= length )
				break;
			ndx = str.indexOf(escChar, i);
			escNdx = str.indexOf(escEsc , i);
			if ( ndx >= 0 && (escNdx < 0 || escNdx >= ndx) ) {
				escOne = escChar;
			} else {
				escOne = escEsc;
				ndx =  escNdx;
			}
			if ( ndx < 0 ) {
				b.append(str.substring(i));
				break;
			}
		}
		return b.toString();
    }

	// Writes the token with every escChar and every escEsc prefixed by escEsc,
	// optionally followed by escChar as a terminator.
	public static final void appendToken(final String        token,
	                                     final StringWriter  out,
	                                     final char          escChar,
	                                     final boolean       includeTrailer,
	                                     final char          escEsc)
	{
		// A null token writes nothing, not even the trailer.
		if ( token == null )
			return;

		out.write(escape(token, escChar, escEsc));
		if ( includeTrailer )
			out.write(escChar);
	}

	// Same as above, using a backslash as the escape character. Backslashes in the token are
	// escaped too, since nextToken reads a backslash as an escape.
	public static final void appendToken(final String        token,
	                                     final StringWriter  out,
	                                     final char          escChar,
	                                     final boolean       includeTrailer)
	{
		if ( token == null )
			return;

		out.write(escape(token, escChar, '\\'));
		if ( includeTrailer )
			out.write(escChar);
	}

	/**
	 * Reads until an unescaped delimiter or the end of the stream. The delimiter itself is
	 * consumed and not returned. An escape character makes the next character literal, and a lone
	 * escape at the very end is dropped. Null is returned only when the stream is already
	 * exhausted; a delimiter read first yields "". For example, reading "a\\,b,c" with ',' returns
	 * "a,b", then "c", then null.
	 */
	public static final String nextToken(final StringReader  in,
	                                     final char          token,
	                                     final char          escChar)
		throws IOException
	{
		int  ch = in.read();
		if ( ch == -1 )
			return null;

		final StringBuffer   buffer = new StringBuffer();
		boolean     seenEscChar = false;

		for ( ; ch != -1 ; ch = in.read() ) {
			if ( ch == escChar ) {
				if ( seenEscChar ) {
					buffer.append(escChar);
					seenEscChar = false;
				} else
					seenEscChar = true;
			} else if (ch == token) {
				if ( ! seenEscChar )
					break;
				buffer.append(token);
				seenEscChar = false;
			} else if ( seenEscChar ) {
				buffer.append((char)ch);
				seenEscChar = false;
			} else
				buffer.append((char)ch);
		}
		return buffer.toString();
	}

	/**
	 * Same as the overload above with backslash as the escape, which undoes appendToken(token,
	 * out, token, true).
	 */
	public static final String nextToken(final StringReader  in,
	                                     final char          token)
		throws IOException
	{
		int  ch = in.read();
		if ( ch == -1 )
			return null;

		final StringBuffer   buffer = new StringBuffer();
		boolean     seenEscChar = false;

		for ( ; ch != -1 ; ch = in.read() ) {
			if ( ch == '\\' ) {
				if ( seenEscChar ) {
					buffer.append('\\');
					seenEscChar = false;
				} else
					seenEscChar = true;
			} else if (ch == token) {
				if ( ! seenEscChar )
					break;
				buffer.append(token);
				seenEscChar = false;
			} else if ( seenEscChar ) {
				buffer.append((char)ch);
				seenEscChar = false;
			} else
				buffer.append((char)ch);
		}
		return buffer.toString();
	}

	/**
	 * Returns null for a null string or a negative count. A count longer than the string returns
	 * the whole string.
	 */
	public static final String left(final String  str,
	                                final int     numChars)
	{
		String  result = null;
		if ( str      != null &&
		     numChars >= 0   )
		{
			if ( numChars == 0 )
				result = "";
			else {
				final int  length = str.length();
				if ( length < numChars )
					result = str;
				else
					result = str.substring(0, numChars);
			}
		}
		return result;
	}

	/**
	 * The stop characters are tried in the order given, not by where they occur in str. So
	 * left("a.b,c", ",.") returns "a.b", because ',' is tried first and is found.
	 */
	public static final String left(final String  str,
	                                final String  stopChars)
	{
		if ( str == null )
			return null;
		if ( (stopChars == null) || (stopChars.length() == 0) )
			return str;

		final int  charCount = stopChars.length();
		for ( int i = 0 ; i < charCount ; ++i ) {
			final int ndx = str.indexOf(stopChars.charAt(i));
			if ( ndx != -1 )
				return str.substring(0, ndx);
		}
		return str;
	}

	/**
	 * Only uppercase letters count, so 'a' returns false, matching the uppercase output of hex().
	 */
	public static final boolean isHexDigit(final char ch) {
		return ((ch >= '0') && (ch <= '9')) ||
		       ((ch >= 'A') && (ch <= 'F'));
	}

	/**
	 * Emits the low numDigits nibbles, most significant first. For example, hex(255, 2) gives
	 * "FF", hex(255, 4) gives "00FF" and hex(0x1234, 2) gives "34"; a count of zero or less gives
	 * "".
	 */
	public static final String hex( final int value, int numDigits ) {
		String  hexString = "";
		while ( numDigits > 0 ) {
			char  ch;
			--numDigits;
			final int  digit = 0xf & (value >> (numDigits * 4));
			if ( digit > 9 )
				ch = (char)('A' + digit - 10);
			else
				ch = (char)('0' + digit);
			hexString += ch;
		}
		return hexString;
	}

	public static final String hex( final byte[] data, final int ofs,
	                                                   final int length )
	{
		final StringBuffer  str = new StringBuffer();
		for ( int i = 0; i < length; i++ )
			str.append(hex(data[ofs + i], 2));
		return new String(str);
	}

	/**
	 * Writes lowercase hex, unlike hex(), with a separator after every byte, the last one
	 * included: a line break after every wrap bytes, else a space.
	 */
	public static final void bytesToHexString( final StringBuffer data,
	                                           final byte[]       bytes,
	                                           final int          start,
	                                           final int          end,
	                                           final int          wrap )
	{
		for ( int i = start ; i < end ; ++i ) {
			// Masking to 0-255 keeps a negative byte from turning into "ffffffff".
			final int    value = bytes[i] & 0xFF;
			final String string = Integer.toHexString(value);
			// A single hex digit is padded with '0' so that each byte takes exactly two
			// characters.
			if ( string.length() == 1 ) {
				data.append('0');
				data.append(string );
			} else
				data.append(string );
			// Line breaks fall after every wrap-th array index counted from 0, not from start.
			if ( ((i + 1) % wrap) == 0 )
				data.append('\n');
			else
				data.append(' ');
		}
	}
}
