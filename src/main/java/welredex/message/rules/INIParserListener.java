package welredex.message.rules;

/**
 * Receives the sections and key/value pairs read by {@link INIParser}.
 */
public interface INIParserListener
{
	public void newSection(String section)
		throws INIParserException;

	public void keyValue(String key, String value)
		throws INIParserException;
}
