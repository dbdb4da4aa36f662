package welredex.common;

/**
 * Something that takes log lines.
 */
public interface Loggable
{
	public void log(String message);

	public void log(Throwable t);

	public void log(Throwable t, String message);
}
