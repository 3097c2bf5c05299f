package com.sap.dbmtk.demo.utils;

import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * JDBC helpers: product name checks, AutoCommit, connection state, and server character set / sort
 * order for Oracle and DB2.
 */
public class DbUtils
{
	private static Logger _logger = Logger.getLogger(DbUtils.class);

	/**
	 * @return true if the product name equals any of the names, false if the product is null
	 */
	public static boolean isProductName(String product, String... names)
	{
		// A null product never matches, so the null from getProductName can be passed straight in.
		if (product == null)
			return false;

		// With no names given the loop is skipped and the result is false. Matching is exact and
		// case sensitive.
		for (String name : names)
		{
			if (product.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * @return the DatabaseProductName from the connection's metadata, or null if the connection is
	 *         null or the metadata can't be read
	 */
	public static String getProductName(Connection conn)
	{
		// Null comes back both here and when the metadata can't be read, so callers can't tell the
		// two apart.
		if (conn == null)
			return null;

		try
		{
			return conn.getMetaData().getDatabaseProductName();
		}
		catch (SQLException e)
		{
			_logger.warn("Problems getting the DatabaseProductName. Caught: " + e);
			return null;
		}
	}

	/**
	 * @return the JDBC AutoCommit mode of the connection (the product name is not needed for plain
	 *         JDBC)
	 */
	public static boolean getAutoCommit(Connection conn, String product)
	throws SQLException
	{
		return conn.getAutoCommit();
	}

	/**
	 * Set the JDBC AutoCommit mode; a failure is logged and shown in an error dialog (owner may be
	 * null), never thrown
	 * @param logText where the call was made from, used in the log and in the error dialog
	 */
	public static void setAutoCommit(Connection conn, String product, Window owner, boolean onOff, String logText)
	{
		try
		{
			// The info line is written only after the driver accepted the change. On failure only
			// the warning and the dialog appear.
			conn.setAutoCommit(onOff);
			_logger.info(logText + ": setting AutoCommit to '" + onOff + "'.");
		}
		catch (SQLException e)
		{
			_logger.warn(logText + ": Problems setting AutoCommit to '" + onOff + "'. Caught: " + e);

			String htmlMsg = "<html>" +
				"Problems setting AutoCommit to '<b>" + onOff + "</b>'.<br>" +
				"Done by: " + logText + "<br>" +
				"<br>" +
				"<b>Exception</b>: <br>" + e + "<br>" +
				"</html>";
			// The dialog is modal, so this call returns only after the user has closed it.
			SwingUtils.showErrorMessage(owner, "Set AutoCommit", htmlMsg, e);
		}
	}

	/**
	 * Set the JDBC AutoCommit mode, without a GUI owner for the error dialog
	 */
	public static void setAutoCommit(Connection conn, String product, boolean onOff, String logText)
	{
		setAutoCommit(conn, product, null, onOff, logText);
	}

	/**
	 * @return AutoCommit and transaction isolation of a plain JDBC connection; on problems a warning
	 *         is logged and what could be read is returned
	 */
	public static JdbcConnectionStateInfo getJdbcConnectionStateInfo(Connection conn)
	{
		// The defaults stay when a read fails. If AutoCommit can't be read, the isolation level is
		// not tried and stays -1. conn must not be null, since only SQLException is caught.
		JdbcConnectionStateInfo csi = new JdbcConnectionStateInfo();
		try
		{
			csi._autocommit     = conn.getAutoCommit();
			csi._isolationLevel = conn.getTransactionIsolation();
		}
		catch (SQLException e)
		{
			_logger.warn("Problems getting the JDBC Connection state (AutoCommit, Transaction Isolation). Caught: " + e);
		}
		return csi;
	}

	/**
	 * @return Oracle's database character set (NLS_CHARACTERSET), or null on problems
	 */
	public static String getOracleCharset(Connection conn)
	{
		return getSingleValue(conn, "select VALUE from NLS_DATABASE_PARAMETERS where PARAMETER = 'NLS_CHARACTERSET'");
	}

	/**
	 * @return Oracle's database sort order (NLS_SORT), or null on problems
	 */
	public static String getOracleSortorder(Connection conn)
	{
		return getSingleValue(conn, "select VALUE from NLS_DATABASE_PARAMETERS where PARAMETER = 'NLS_SORT'");
	}

	/**
	 * @return DB2 LUW's database code set (the 'codeset' database configuration), or null on
	 *         problems
	 */
	public static String getDb2Charset(Connection conn)
	{
		return getSingleValue(conn, "select VALUE from SYSIBMADM.DBCFG where NAME = 'codeset'");
	}

	/**
	 * @return DB2 LUW's database collating information (the 'collate_info' database
	 *         configuration), or null on problems
	 */
	public static String getDb2Sortorder(Connection conn)
	{
		return getSingleValue(conn, "select VALUE from SYSIBMADM.DBCFG where NAME = 'collate_info'");
	}

	/**
	 * @return the first column of the query's first row, or null when there is none; a problem is
	 *         logged and gives null
	 */
	static String getSingleValue(Connection conn, String sql)
	{
		Statement stmnt = null;
		try
		{
			// Each call opens and closes its own statement, so nothing stays open on the
			// connection afterwards.
			stmnt = conn.createStatement();
			ResultSet rs = stmnt.executeQuery(sql);
			// Only the first row is read. A NULL in that column also gives null, the same as an
			// empty result.
			return rs.next() ? rs.getString(1) : null;
		}
		catch (SQLException e)
		{
			_logger.warn("Problems executing the sql '" + sql + "'. Caught: " + e);
			return null;
		}
		finally
		{
			// Runs on every path, including the returns above. Closing the statement also closes
			// rs.
			close(stmnt);
		}
	}

	/**
	 * Close the statement, and with it its ResultSet; close errors are ignored
	 */
	public static void close(Statement stmnt)
	{
		// A null statement, as left when createStatement failed, is skipped.
		if (stmnt != null)
		{
			try { stmnt.close(); }
			catch (SQLException ignore) {}
		}
	}

	/**
	 * What the status bar shows about a plain JDBC connection
	 */
	public static class JdbcConnectionStateInfo
	{
		/** JDBC AutoCommit mode, true (the JDBC default) until read */
		public boolean _autocommit     = true;

		/** One of Connection.TRANSACTION_*, -1 until read */
		public int     _isolationLevel = -1;

		/**
		 * @return the isolation level as text, for example "READ_COMMITTED"
		 */
		public String getIsolationLevelStr()
		{
			// -1, the value before it was read, falls to the default and shows as UNKNOWN(-1).
			switch (_isolationLevel)
			{
			case Connection.TRANSACTION_NONE:             return "NONE";
			case Connection.TRANSACTION_READ_UNCOMMITTED: return "READ_UNCOMMITTED";
			case Connection.TRANSACTION_READ_COMMITTED:   return "READ_COMMITTED";
			case Connection.TRANSACTION_REPEATABLE_READ:  return "REPEATABLE_READ";
			case Connection.TRANSACTION_SERIALIZABLE:     return "SERIALIZABLE";
			default:                                      return "UNKNOWN(" + _isolationLevel + ")";
			}
		}
	}
}
