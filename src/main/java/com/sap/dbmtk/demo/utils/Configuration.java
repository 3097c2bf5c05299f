package com.sap.dbmtk.demo.utils;

import com.sap.dbmtk.demo.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Properties kept in a file. Named instances are registered with setInstance(), and the combined
 * configuration looks a key up in those instances, in the order given to setSearchOrder().
 */
public class Configuration
extends Properties
{
	private static final long serialVersionUID = 1L;
	private static Logger _logger = Logger.getLogger(Configuration.class);

	/** Registered instances, by name */
	private static Map<String, Configuration> _instances = new HashMap<String, Configuration>();

	/** Names of the instances that the combined configuration searches, in this order */
	private static String[] _searchOrder = new String[0];

	/** Reads from the registered instances, so it can be used before any instance exists */
	private static Configuration _combined = new Configuration(null)
	{
		private static final long serialVersionUID = 1L;

		// The get*Property helpers call this, so they search too. setProperty() and the other
		// Properties methods act on this object's own table, which has no file.
		@Override
		public String getProperty(String key)
		{
			// The first instance in the order that has the key wins. Names with no registered
			// instance are skipped.
			for (String name : _searchOrder)
			{
				Configuration conf = _instances.get(name);
				String val = (conf == null) ? null : conf.getProperty(key);
				if (val != null)
					return val;
			}
			return null;
		}
	};

	/** The file that this configuration is loaded from and saved to */
	private String _filename = null;

	/**
	 * Create a configuration, loading the file if it exists
	 * @param filename
	 */
	public Configuration(String filename)
	{
		_filename = filename;

		// A missing file gives an empty configuration with no warning. save() creates the file.
		if (filename == null || ! new File(filename).exists())
			return;

		InputStream in = null;
		try
		{
			in = new FileInputStream(filename);
			load(in);
		}
		catch (IOException e)
		{
			_logger.warn("Problems loading the configuration file '" + filename + "'. Caught: " + e);
		}
		finally
		{
			try { if (in != null) in.close(); }
			catch (IOException ignore) {}
		}
	}

	public String getFilename()
	{
		return _filename;
	}

	/** Write the properties to the file */
	public void save()
	{
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(_filename);
			// store() rewrites the whole file, so comments and key order in it are not kept.
			store(out, "Saved by " + Version.getAppName());
		}
		catch (IOException e)
		{
			_logger.warn("Problems saving the configuration file '" + _filename + "'. Caught: " + e);
		}
		finally
		{
			try { if (out != null) out.close(); }
			catch (IOException ignore) {}
		}
	}

	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		String val = getProperty(key);
		// Any value but "true" in any case gives false, not the default: "yes" gives false.
		return (val == null) ? defaultValue : Boolean.parseBoolean(val.trim());
	}

	public int getIntProperty(String key, int defaultValue)
	{
		// The long is cut to an int, so 4294967297 gives 1.
		return (int) getLongProperty(key, defaultValue);
	}

	/** A value that is not a number gives the default */
	public long getLongProperty(String key, long defaultValue)
	{
		String val = getProperty(key);
		if (val == null)
			return defaultValue;
		try
		{
			return Long.parseLong(val.trim());
		}
		catch (NumberFormatException e)
		{
			_logger.warn("The property '" + key + "' has the value '" + val + "', which is not a number. Using the default " + defaultValue + ".");
			return defaultValue;
		}
	}

	public void setProperty(String key, int value)
	{
		setProperty(key, Integer.toString(value));
	}

	public void setProperty(String key, boolean value)
	{
		setProperty(key, Boolean.toString(value));
	}

	/** Register an instance under a name */
	public static void setInstance(String name, Configuration conf)
	{
		// A second instance under the same name replaces the first.
		_instances.put(name, conf);
	}

	/** @return the instance registered under the name, or null */
	public static Configuration getInstance(String name)
	{
		return _instances.get(name);
	}

	/** Set the names of the instances that getCombinedConfiguration() searches, in this order */
	public static void setSearchOrder(String... names)
	{
		// The array is kept as given, so a later change to it changes the search order.
		_searchOrder = names;
	}

	/** @return a configuration that looks keys up in the registered instances, never null */
	public static Configuration getCombinedConfiguration()
	{
		return _combined;
	}
}
