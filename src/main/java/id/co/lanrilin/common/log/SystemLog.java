/*
 * Sends each entry through one shared instance to java.util.logging.
 */
package id.co.lanrilin.common.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes log entries through java.util.logging, to the logger named after the entry's type, such
 * as "ERROR" or "ym-message", so that a logging configuration can switch each type on or off.
 */
public class SystemLog
{
	private static final SystemLog cInstance = new SystemLog();

	public static SystemLog getSingleton()
	{
		return cInstance;
	}

	public void log(Object pSource, Level pType, String pMessage)
	{
		log(pSource, pType, pMessage, null);
	}

	public void log(Object pSource, Level pType, String pMessage, Throwable pThrowable)
	{
		// pSource must not be null, because its class name becomes the record's source class. The
		// method name is left null, and pThrowable may be null. Logger.getLogger returns the same
		// logger for the same name.
		Logger.getLogger(pType.getName()).logp(pType, pSource.getClass().getName(), null, pMessage, pThrowable);
	}
}
