/*
 * Reads INI-style text and reports each section header and key/value pair to an optional listener
 * as soon as it is found. getLine splits raw input on newline characters. parse trims each line,
 * skips blank lines and lines starting with '#' or ';', and joins lines ending in a backslash into
 * one logical line before classifying it. With no listener, the text is still read and an
 * unterminated section still raises.
 */
package welredex.message.rules;

import java.io.IOException;
import java.io.Reader;

public class INIParser
{

	private Reader rdr;
	private INIParserListener listener;

	public INIParser()
	{
	}

	public INIParser(Reader r)
	{
		rdr = r;
	}

	public void setINIParserListener(INIParserListener l)
	{
		listener = l;
	}

	public void parse()
		throws IOException, INIParserException
	{
		parse(rdr);
	}

	public void parse(Reader r)
		throws IOException, INIParserException
	{
		// Holds the logical line across continuations and is replaced once a full line has been
		// handled.
		StringBuffer ln_sb = new StringBuffer();
		boolean continuing_line = false;
		for (;;)
		{
			String line = getLine(r);
			if (line == null)
				return;
			// Trimming also drops a trailing carriage return, since getLine splits only on
			// newline.
			line = line.trim();
			if (continuing_line)
			{
				// Inside a continuation, lines starting with '#' or ';' are not skipped. Example:
				// "a=1\" followed by "#x" gives the logical line "a=1#x".
				if (line.length() == 0)
				{
					// continuation ended with empty line
					continuing_line = false;
				}
				else if (line.charAt(line.length()-1) == '\\')
				{
					// another line
					ln_sb.append(line.substring(0, line.length()-1));
					continue;
				}
				else
				{
					// continuation ended
					ln_sb.append(line);
					continuing_line = false;
				}
			}
			else if (line.length() == 0 || // blank line
					 line.charAt(0) == '#' || // comment
					 line.charAt(0) == ';')   // comment
				continue;
			else if (line.charAt(line.length()-1) == '\\')
			{
				// start line continuation
				ln_sb.append(line.substring(0, line.length()-1));
				continuing_line = true;
				continue;
			}
			else
				ln_sb.append(line);
			String ln = ln_sb.toString();
			// Occurs when a lone backslash line is ended by a blank line.
			if (ln.length() == 0)
				continue;
			if (ln.charAt(0) == '[')
			{
				// Text after the first ']' is ignored, so "[ main ] x" reports the section "main".
				int rb = ln.indexOf("]");
				if (rb == -1)
					throw new INIParserException("Unterminated section");
				if (listener != null)
					listener.newSection(ln.substring(1, rb).trim());
			}
			else
			{
				// The line is split at the first '=' only, and key and value are not trimmed
				// further, so "a = b" gives the key "a " and the value " b".
				int equals = ln.indexOf("=");
				String key, value;
				if (equals == -1)
				{
					key = "";
					value = ln;
				}
				else
				{
					key = ln.substring(0, equals);
					value = ln.substring(equals+1);
				}
				if (listener != null)
					listener.keyValue(key, value);
			}
			ln_sb = new StringBuffer(); // reinitialise
		}
	}

	/**
	 * Returns null only at end of input with nothing read. A final line without a newline is still
	 * returned.
	 */
	private static String getLine(Reader r)
		throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int ci;
		for(;;)
		{
			ci = r.read();
			if (ci == -1)			
				return sb.length() == 0 ? null : sb.toString();
			char ch = (char)ci;
			if (ch == '\n')
				return sb.toString();
			sb.append(ch);
		}
	}
}
