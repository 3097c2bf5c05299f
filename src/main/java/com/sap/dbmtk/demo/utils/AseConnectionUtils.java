package com.sap.dbmtk.demo.utils;

import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Connection helpers for SAP ASE (and SQL Anywhere / IQ): connection check, transaction state,
 * version, roles, listeners and character sets.
 */
public class AseConnectionUtils
{
	private static Logger _logger = Logger.getLogger(AseConnectionUtils.class);

	/**
	 * @param showErrors not used, a problem is only logged
	 * @param owner      not used
	 * @return true if the connection is open; false if it is null, closed or can't be checked
	 *         (works for any DBMS, no SQL is sent)
	 */
	public static boolean isConnectionOk(Connection conn, boolean showErrors, Window owner)
	{
		if (conn == null)
			return false;

		try
		{
			// isClosed() reports a close() call. A lost server connection may still read as open.
			return ! conn.isClosed();
		}
		catch (SQLException e)
		{
			_logger.warn("Problems checking if the connection is open. Caught: " + e);
			return false;
		}
	}

	/**
	 * Read @@trancount, @@tranchained, this spid's lock count and (if getTranState) @@transtate;
	 * for Microsoft SQL Server the IMPLICIT_TRANSACTIONS bit (@@OPTIONS &amp; 2) is used, as 0 or
	 * 1, as "tranchained" and locks come from sys.dm_tran_locks. On problems a warning is logged
	 * and what could be read is returned.
	 */
	public static ConnectionStateInfo getAseConnectionStateInfo(Connection conn, boolean getTranState)
	{
		ConnectionStateInfo csi = new ConnectionStateInfo();

		// SQL Server has no @@tranchained (IMPLICIT_TRANSACTIONS is bit 2 in @@OPTIONS), no
		// master..syslocks and no @@transtate
		boolean isSqlServer = DbUtils.isProductName(DbUtils.getProductName(conn), "Microsoft SQL Server");
		// sign(@@OPTIONS & 2) gives 0 or 1 like @@tranchained: @@OPTIONS 6 gives 1, and 4 gives 0.
		String sql = isSqlServer
			? "select @@trancount, sign(@@OPTIONS & 2), (select count(*) from sys.dm_tran_locks where request_session_id = @@spid)"
			: "select @@trancount, @@tranchained, (select count(*) from master..syslocks where spid = @@spid)" + (getTranState ? ", @@transtate" : "");

		Statement stmnt = null;
		try
		{
			stmnt = conn.createStatement();
			ResultSet rs = stmnt.executeQuery(sql);
			// With no row, csi keeps its defaults 0, 0, 0 and -1.
			if (rs.next())
			{
				csi._tranCount   = rs.getInt(1);
				csi._tranChained = rs.getInt(2);
				csi._lockCount   = rs.getInt(3);
				// Column 4 exists only when @@transtate was added to the SQL, so this uses the
				// same test.
				if (getTranState && ! isSqlServer)
					csi._tranState = rs.getInt(4);
			}
		}
		catch (SQLException e)
		{
			_logger.warn("Problems getting the connection/transaction state, using sql '" + sql + "'. Caught: " + e);
		}
		finally
		{
			DbUtils.close(stmnt);
		}
		return csi;
	}

	/**
	 * @return the server's version string (select @@version), or null on problems
	 */
	public static String getAseVersionStr(Connection conn)
	{
		return DbUtils.getSingleValue(conn, "select @@version");
	}

	/**
	 * @return the ASE version as a number (select @@version_number, 15.7.0 is 15700), or -1 when it
	 *         can't be read
	 */
	public static int getAseVersionNumber(Connection conn)
	{
		String versionNumber = DbUtils.getSingleValue(conn, "select @@version_number");
		// A value that is not a number throws NumberFormatException, which is not caught here.
		return versionNumber == null ? -1 : Integer.parseInt(versionNumber.trim());
	}

	/**
	 * @return true if the login has the role active (select proc_role(role) &gt; 0), false
	 *         otherwise or on problems
	 */
	public static boolean hasRole(Connection conn, String role)
	{
		String sql = "select proc_role(?)";
		PreparedStatement pstmnt = null;
		try
		{
			// The role is sent as a parameter, so any text in it stays a value.
			pstmnt = conn.prepareStatement(sql);
			pstmnt.setString(1, role);
			ResultSet rs = pstmnt.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			_logger.warn("Problems checking if the login has the role '" + role + "', using sql '" + sql + "'. Caught: " + e);
			// A failure gives false, the same as not having the role, so a caller can't tell the
			// two apart.
			return false;
		}
		finally
		{
			DbUtils.close(pstmnt);
		}
	}

	/**
	 * @param addType         not used, the network type is left out
	 * @param stripDomainName not used, the host name is kept as it is
	 * @return the server's listeners from master..syslisteners, separated by ", " (for example
	 *         "myhost 5000"), or null on problems (shown in an error dialog)
	 */
	public static String getListeners(Connection conn, boolean addType, boolean stripDomainName, Window owner)
	{
		String sql = "select address_info from master..syslisteners";
		Statement stmnt = null;
		try
		{
			stmnt = conn.createStatement();
			ResultSet rs = stmnt.executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next())
			{
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(rs.getString(1));
			}
			// With no listeners this returns "", not null. A NULL address_info is added as "null".
			return sb.toString();
		}
		catch (SQLException e)
		{
			_logger.warn("Problems getting the listeners, using sql '" + sql + "'. Caught: " + e);

			String htmlMsg = "<html>" +
				"Problems getting the listeners from master..syslisteners.<br>" +
				"<br>" +
				"<b>Exception</b>: <br>" + e + "<br>" +
				"</html>";
			// Unlike the other lookups here, a failure also shows a dialog.
			SwingUtils.showErrorMessage(owner, "Getting Listeners", htmlMsg, e);
			return null;
		}
		finally
		{
			DbUtils.close(stmnt);
		}
	}

	/**
	 * @return the name of the server's default character set, or null on problems
	 */
	public static String getAseCharset(Connection conn)
	{
		String sql = "select cs.name " +
			"from master..syscharsets cs, master..sysconfigures cfg " +
			"where cfg.config = 131 " +   // default character set id
			"  and cs.id = cfg.value " +
			"  and cs.type < 2000";        // a character set, not a sort order
		return DbUtils.getSingleValue(conn, sql);
	}

	/**
	 * @return the name of the server's default sort order, or null on problems
	 */
	public static String getAseSortorder(Connection conn)
	{
		// The csid join picks the sort order that belongs to the default character set, not just
		// any row with the sort order id.
		String sql = "select so.name " +
			"from master..syscharsets so, master..sysconfigures cfgSo, master..sysconfigures cfgCs " +
			"where cfgSo.config = 123 " +   // default sortorder id
			"  and cfgCs.config = 131 " +   // default character set id
			"  and so.id   = cfgSo.value " +
			"  and so.csid = cfgCs.value " +
			"  and so.type >= 2000";         // a sort order, not a character set
		return DbUtils.getSingleValue(conn, sql);
	}

	/**
	 * @return the id of the client's character set (@@client_csid), or null on problems
	 */
	public static String getClientCharsetId(Connection conn)
	{
		return DbUtils.getSingleValue(conn, "select @@client_csid");
	}

	/**
	 * @return the name of the client's character set (@@client_csname), or null on problems
	 */
	public static String getClientCharsetName(Connection conn)
	{
		return DbUtils.getSingleValue(conn, "select @@client_csname");
	}

	/**
	 * @return the description of the client's character set from master..syscharsets, or null on
	 *         problems
	 */
	public static String getClientCharsetDesc(Connection conn)
	{
		return DbUtils.getSingleValue(conn, "select description from master..syscharsets where id = @@client_csid and type < 2000");
	}

	/**
	 * @return the SQL Anywhere / IQ database character set (db_property('CharSet')), or null on
	 *         problems
	 */
	public static String getAsaCharset(Connection conn)
	{
		return DbUtils.getSingleValue(conn, "select db_property('CharSet')");
	}

	/**
	 * @return the SQL Anywhere / IQ database collation (db_property('Collation')), or null on
	 *         problems
	 */
	public static String getAsaSortorder(Connection conn)
	{
		return DbUtils.getSingleValue(conn, "select db_property('Collation')");
	}

	/**
	 * Transaction state of an ASE (or Microsoft SQL Server) connection, shown in the status bar and
	 * the watermark
	 */
	public static class ConnectionStateInfo
	{
		/** @@trancount */
		public int _tranCount   = 0;

		/**
		 * @@tranchained: 1 = chained mode (AutoCommit=false); for SQL Server 1 when
		 * IMPLICIT_TRANSACTIONS is on
		 */
		public int _tranChained = 0;

		/** number of locks this spid holds */
		public int _lockCount   = 0;

		/**
		 * @@transtate: 0 = in progress, 1 = succeeded, 2 = statement aborted, 3 = transaction
		 * aborted; -1 = not read
		 */
		public int _tranState   = -1;

		/**
		 * @return true if @@transtate was read and is not 0 (in progress) or 1 (succeeded)
		 */
		public boolean isNonNormalTranState()
		{
			// Unknown values such as 4 also count as non-normal.
			return isTranStateUsed() && _tranState != 0 && _tranState != 1;
		}

		/**
		 * @return true if @@transtate was read
		 */
		public boolean isTranStateUsed()
		{
			// -1 marks "not read", so a read value of -1 would also look unread.
			return _tranState != -1;
		}

		/**
		 * @return a text describing @@transtate
		 */
		public String getTranStateDescription()
		{
			switch (_tranState)
			{
			case 0:  return "@@transtate = 0: Transaction in progress (TSQL_TRAN_IN_PROGRESS)";
			case 1:  return "@@transtate = 1: Transaction succeeded (TSQL_TRAN_SUCCEED)";
			case 2:  return "@@transtate = 2: Statement aborted (TSQL_STMT_ABORT)";
			case 3:  return "@@transtate = 3: Transaction aborted (TSQL_TRAN_ABORT)";
			default: return "@@transtate = " + _tranState + ": Unknown";
			}
		}
	}
}
