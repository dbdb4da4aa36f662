package welredex.message.admin;

import java.io.IOException;
import java.io.Writer;

/**
 * A view that writes its data out as XML.
 */
public interface Exporter
{
	void export(Writer w) throws IOException;
}
