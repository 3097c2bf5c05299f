package com.sap.dbmtk.demo.utils;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sets up log4j.
 */
public class Logging
{
	private static Logger _logger = Logger.getLogger(Logging.class);

	/**
	 * Configure log4j from a properties file when it exists, else log to the console at INFO
	 * @param prefix   not used, the log lines are not marked
	 * @param propFile properties file holding the log4j settings
	 */
	public static void init(String prefix, String propFile)
	{
		// A null or missing file falls back to the console at INFO instead of leaving log4j
		// without appenders.
		if (propFile != null && new File(propFile).exists())
		{
			PropertyConfigurator.configure(propFile);
		}
		else
		{
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		// Written after configuring, so it goes to whichever appenders were just set up.
		_logger.info("Logging initialized, properties file '" + propFile + "'.");
	}
}
