package com.sap.dbmtk.demo.utils;

/**
 * Time helpers.
 */
public class TimeUtils
{
	/**
	 * Milliseconds as a string
	 * @param format where %SS is replaced by the whole seconds (at least two digits) and %ms by the
	 *               remaining milliseconds (three digits), for example "%SS.%ms" gives "01.250"
	 * @param ms     milliseconds
	 */
	public static String msToTimeStr(String format, long ms)
	{
		// Seconds are not wrapped into minutes: 125000 ms with "%SS.%ms" gives "125.000".
		return format
			.replace("%SS", String.format("%02d", ms / 1000))
			.replace("%ms", String.format("%03d", ms % 1000));
	}
}
