package welredex.common;

/**
 * Makes log4j create welredex.common.Logger instances, so Logger.logger(...) can cast what log4j
 * returns.
 */
public class LoggerFactory
	implements org.apache.log4j.spi.LoggerFactory
{
	public org.apache.log4j.Logger makeNewLoggerInstance(final String name) {
		return new Logger(name);
	}
}
