package welredex.message.admin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JFileChooser;

/**
 * Lets the user choose a file and writes an exporter's data into it.
 */
public class StandardExporter
{
	static void export(Exporter exporter) throws IOException
	{
		JFileChooser chooser = new JFileChooser();
		if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()), "UTF-8");
		try {
			exporter.export(w);
		}
		finally {
			w.close();
		}
	}
}
