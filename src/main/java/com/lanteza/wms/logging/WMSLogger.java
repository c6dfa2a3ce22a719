/*
 * Wraps a java.util.logging Logger, mapping debug, info, warn and error to FINE, INFO, WARNING and
 * SEVERE and appending the factory's global values to each message.
 */
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server log over java.util.logging; every line carries the global log values.
 */
public class WMSLogger
{
	private Logger logger = null;

	WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	private void log(Level level, String message)
	{
		// Checked first, so the message and global values are joined only when the level is
		// logged.
		if (logger.isLoggable(level))
			logger.log(level, message + WMSLoggerFactory.getGlobalLogValues());
	}

	public void debug(String message)
	{
		log(Level.FINE, message);
	}

	public void info(String message)
	{
		log(Level.INFO, message);
	}

	public void warn(String message)
	{
		log(Level.WARNING, message);
	}

	public void error(String message)
	{
		log(Level.SEVERE, message);
	}

	public boolean isDebugEnabled()
	{
		// Lets callers skip building debug text when FINE is off.
		return logger.isLoggable(Level.FINE);
	}
}
