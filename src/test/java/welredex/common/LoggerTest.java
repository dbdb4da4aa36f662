/*
 * Checks that Logger maps a numeric level property to log4j levels and formats resource messages
 * with their arguments.
 */
package welredex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringWriter;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class LoggerTest {

	@Test
	public void levelNumbers() {
		// No property gives WARN, and 1 to 4 give ERROR, WARN, INFO and DEBUG. The value 5, beyond
		// that range, falls back to WARN, and every logger here is non-additive.
		Level[] expected = { Level.WARN, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.WARN };
		for (int i = 0; i < expected.length; i++) {
			Properties props = new Properties();
			if (i > 0)
				props.setProperty("level", "" + i);
			Logger log = Logger.getLocalizedLogger("welredex.test.level" + i, props, "level");
			assertEquals("level " + i, expected[i], log.getLevel());
			assertFalse(log.getAdditivity());
		}
	}

	@Test
	public void messagesAreFormattedAtTheirLevel() {
		Properties props = new Properties();
		props.setProperty("level", "3");
		Logger log = Logger.getLocalizedLogger("welredex.test.messages", props, "level");
		StringWriter out = new StringWriter();
		log.addAppender(new WriterAppender(new PatternLayout("%p %m;"), out));
		DefaultResourceBundle.TwoArgMessage msg = new DefaultResourceBundle.TwoArgMessage("{0} of {1}", "K");
		log.info(msg, "one", "two");
		// Level 3 is INFO, so this DEBUG message is dropped and only two entries appear.
		log.debug(msg, "not", "shown");
		log.warn(new DefaultResourceBundle.NoArgMessage("plain", "N"));
		assertEquals("INFO one of two;WARN plain;", out.toString());
	}
}
