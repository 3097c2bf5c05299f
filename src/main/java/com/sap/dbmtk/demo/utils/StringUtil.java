package com.sap.dbmtk.demo.utils;

import java.text.DecimalFormat;

/**
 * String helpers.
 */
public class StringUtil
{
	/** @return true if the string is null, empty or only white space */
	public static boolean isNullOrBlank(String str)
	{
		// trim drops every character up to the space character, so a string of only tabs and
		// newlines counts as blank.
		return str == null || str.trim().length() == 0;
	}

	/** @return true if the string holds something else than white space */
	public static boolean hasValue(String str)
	{
		return ! isNullOrBlank(str);
	}

	/** Bytes as a human readable string, for example "1.46 KB" */
	public static String bytesToHuman(long bytes)
	{
		return bytesToHuman(bytes, "#.##");
	}

	/**
	 * Bytes as a human readable string
	 * @param bytes
	 * @param decimalFormat a java.text.DecimalFormat pattern, for example "#.#"
	 */
	public static String bytesToHuman(long bytes, String decimalFormat)
	{
		String[] units = new String[] {"bytes", "KB", "MB", "GB", "TB"};
		double value = bytes;
		int u = 0;
		// 1500 gives 1.46 KB. -2048 gives -2 KB, since the loop compares the absolute value. Above
		// 1024 TB the unit stays TB.
		while (Math.abs(value) >= 1024 && u < units.length - 1)
		{
			value = value / 1024;
			u++;
		}
		// DecimalFormat uses the default locale, so the decimal separator may be a comma.
		return new DecimalFormat(decimalFormat).format(value) + " " + units[u];
	}

	/** @return the strings separated by ", " */
	public static String toCommaStr(String[] strArr)
	{
		return String.join(", ", strArr);
	}
}
