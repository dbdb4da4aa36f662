/*
 * Sets up streaming XML output to a Writer and writes simple text elements through it.
 * createTransformerHandler builds a handler whose serialized, indented output goes to the given
 * Writer, and tagData emits one element with its attributes and text through such a handler.
 */
package welredex.message.xml;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLHelper {
    public static TransformerHandler createTransformerHandler(Writer w)
        throws IOException {

        try {
            StreamResult r = new StreamResult(w);
            SAXTransformerFactory factory = (SAXTransformerFactory)
                TransformerFactory.newInstance();
            TransformerHandler handler = factory.newTransformerHandler();

            Transformer t = handler.getTransformer();
            t.setOutputProperty("indent", "yes");

            handler.setResult(r);

            return handler;
        } catch (TransformerConfigurationException tce) {
            throw new IOException(tce.getMessage());
        }
    }

    public static void tagData(TransformerHandler handler, String tagName,
                               AttributesImpl attr, String tagData)
        throws SAXException {

        handler.startElement("", "", tagName, attr);
        // tagData must be non-null; an empty string still produces the start and end tags with no
        // text between them.
        char[] data = tagData.toCharArray();
        handler.characters(data , 0, data.length);
        handler.endElement("", "", tagName);
    }
}
