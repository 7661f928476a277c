/*
 * Formats the current time by a caller's pattern.
 */
package id.co.lanrilin.common.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemDate
{
	/**
	 * The current time in a SimpleDateFormat pattern, such as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDateInFormat(String pPattern)
	{
		// A new SimpleDateFormat is made on each call because that class is not thread-safe. The
		// default time zone and locale apply, and a bad pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pPattern).format(new Date());
	}
}
