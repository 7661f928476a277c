/*
 * Defines log entry types as java.util.logging levels, each at the value of a standard level.
 */
package id.co.lanrilin.common.log;

import java.util.logging.Level;

/**
 * The types of log entry. A temporary type is a named trace type that java.util.logging can
 * switch on by its name (see SystemLog).
 */
public class LogType extends Level
{
	/**
	 * FINER is 400, so TRACE falls below the default INFO threshold and is published only where a
	 * logger is set lower.
	 */
	public static final LogType TRACE = new LogType("TRACE", Level.FINER.intValue());
	public static final LogType CONFIG = new LogType("CONFIG", Level.CONFIG.intValue());
	public static final LogType STREAM = new LogType("STREAM", Level.FINE.intValue());
	public static final LogType WARNING = new LogType("WARNING", Level.WARNING.intValue());
	public static final LogType ERROR = new LogType("ERROR", Level.SEVERE.intValue());

	protected LogType(String pName, int pValue)
	{
		super(pName, pValue);
	}

	public static LogType useTemporaryType(String pName)
	{
		// Each call makes a new instance at FINE (500). Only the name differs, and SystemLog uses
		// that name as the logger name.
		return new LogType(pName, Level.FINE.intValue());
	}
}
