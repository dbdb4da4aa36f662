/*
 * Extends the log4j logger so that message objects from DefaultResourceBundle are formatted with
 * the JVM default locale before being passed to the matching log4j level method. The Throwable
 * overloads check the per-instance traceExceptions flag to decide whether a stack trace is
 * recorded. The static lookups get instances through log4j's getLogger with one shared
 * LoggerFactory and cast the result to this class. getLocalizedLogger also turns off additivity
 * and sets the level from a numeric property.
 */
package welredex.common;

import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class Logger
	extends org.apache.log4j.Logger
{
	public Logger(final String categoryName, final boolean traceExceptions) {
		super(categoryName);
		this.traceExceptions = traceExceptions;
	}
	/**
	 * traceExceptions keeps the Java default of false here, so the Throwable overloads log without
	 * stack traces until setTraceExceptions(true) is called.
	 */
	public Logger(final String categoryName) {
		super(categoryName);
	}

	public boolean getTraceExceptions() {
		return traceExceptions;
	}

	public void setTraceExceptions(final boolean trace) {
		this.traceExceptions = trace;
	}

	/**
	 * Locale.getDefault() is read on every call, so a change to the default locale affects the
	 * next message logged.
	 */
	public void error(final DefaultResourceBundle.NoArgMessage message) {
		super.error(message.toString(Locale.getDefault()));
	}
	public void warn(final DefaultResourceBundle.NoArgMessage message) {
		super.warn(message.toString(Locale.getDefault()));
	}
	public void   info(final DefaultResourceBundle.NoArgMessage message) {
		super.info(message.toString(Locale.getDefault()));
	}
	public void  debug(final DefaultResourceBundle.NoArgMessage message) {
		super.debug(message.toString(Locale.getDefault()));
	}

	/**
	 * The single argument is wrapped in a one-element array because format takes its arguments as
	 * an array; the two-argument overloads below do the same with two elements.
	 */
	public void error(final DefaultResourceBundle.OneArgMessage message, final Object arg) {
		super.error(message.format(Locale.getDefault(), new Object[] { arg }));
	}
	public void warn(final DefaultResourceBundle.OneArgMessage message, final Object arg) {
		super.warn(message.format(Locale.getDefault(), new Object[] { arg }));
	}
	public void  info(final DefaultResourceBundle.OneArgMessage message,
                     final Object arg)
	{
		super.info(message.format(Locale.getDefault(), new Object[] { arg }));
	}
	public void debug(final DefaultResourceBundle.OneArgMessage message,
                     final Object arg)
	{
		super.debug(message.format(Locale.getDefault(), new Object[] { arg }));
	}

	public void error(final DefaultResourceBundle.TwoArgMessage message,
                     final Object arg1, final Object arg2)
	{
		super.error(message.format(Locale.getDefault(), new Object[] { arg1, arg2 }));
	}
	public void warn(final DefaultResourceBundle.TwoArgMessage message,
                    final Object arg1, final Object arg2)
	{
		super.warn(message.format(Locale.getDefault(), new Object[] { arg1, arg2 }));
	}
	public void  info(final DefaultResourceBundle.TwoArgMessage message,
                     final Object arg1, final Object arg2)
	{
		super.info(message.format(Locale.getDefault(), new Object[] { arg1, arg2 }));
	}
	public void debug(final DefaultResourceBundle.TwoArgMessage message,
                     final Object arg1, final Object arg2)
	{
		super.debug(message.format(Locale.getDefault(), new Object[] { arg1, arg2 }));
	}

	/**
	 * With tracing on, t is passed as both the message and the throwable, so log4j records its
	 * stack trace; with tracing off it is passed only as the message object, and no stack trace is
	 * attached. The warn, info and debug overloads below follow the same rule.
	 */
	public void error(final Throwable t) {
		if ( traceExceptions )
			super.error(t, t);
		else
			super.error(t);
	}
	public void warn(final Throwable t) {
		if ( traceExceptions )
			super.warn(t, t);
		else
			super.warn(t);
	}
	public void info(final Throwable t) {
		if ( traceExceptions )
			super.info(t, t);
		else
			super.info(t);
	}
	public void debug(final Throwable t) {
		if ( traceExceptions )
			super.debug(t, t);
		else
			super.debug(t);
	}

	public static Logger logger(final Package pack) {
		return (Logger)org.apache.log4j.Logger.getLogger(pack.getName(),
		                                                 logFactory);
	}
	public static Logger logger(final Class clazz) {
		return (Logger)org.apache.log4j.Logger.getLogger(clazz.getName(),
		                                                 logFactory);
	}
	/**
	 * A null category name falls back to "welredex.unknown.category" instead of reaching
	 * getLogger; the Package and Class overloads have no such guard and need a non-null argument.
	 */
	public static Logger logger(final String catName) {
		final String  name = (catName == null) ? "welredex.unknown.category"
		                                       : catName;
		return (Logger)org.apache.log4j.Logger.getLogger(name, logFactory);
	}

	/**
	 * Resolves the logger the same way as logger(String), then sets its level from properties
	 * under levelPropertyName, with WARN as the default when the key is missing or its value is
	 * not 1 to 4.
	 */
	public static Logger getLocalizedLogger(final String      categoryName,
	                                        final Properties  properties,
	                                        final String      levelPropertyName)
	{
		Priority  level = Priority.WARN;

		String      name = categoryName;
		if ( name == null )
			name = "welredex.unknown.category";

		final Logger  log = (Logger)org.apache.log4j.Logger.getLogger(name,
		                                                              logFactory);
		// With additivity off, events from this logger go only to its own appenders and are not
		// passed up to its parent loggers.
		log.setAdditivity(false);
		if ( properties.containsKey(levelPropertyName) ) {
			final String  levelString =
				properties.getProperty(levelPropertyName);
			try {
				// 1 = error, 2 = warn, 3 = info, 4 = debug
				switch ( Integer.valueOf(levelString) ) {
					case 1:	level = Priority.ERROR;		break;
					case 2:	level = Priority.WARN;		break;
					case 3:	level = Priority.INFO;		break;
					case 4:	level = Priority.DEBUG;		break;
					default:
						log.warn("Cannot determine log level: " +
							 	 	   "using LOG_INFO");
						break;
				}
			}
			catch ( NumberFormatException e ) {
				// A non-numeric value such as "debug" prints the parse failure to standard error,
				// logs a warning and keeps WARN.
				e.printStackTrace();
				log.warn("Cannot determine log level: using LOG_INFO");
			}
		}

		// The level is set only after parsing, so the warnings above are filtered by whatever
		// level the logger had before this call.
		log.setPriority(level);
		return log;
	}

	private boolean  traceExceptions;

	/**
	 * One factory instance serves every static lookup in this class.
	 */
	private static LoggerFactory  logFactory = new LoggerFactory();
}
