/*
 * A panel that shows the current connection in one row: an optional line and column field, a
 * connection state field, a separator and the server name. Callers push data in. setServerInfo
 * fills the server label and its tooltip from a ServerInfo. Either state setter rewrites the state
 * label. setNotConnected brings back the starting text and clears the tooltip and state. The
 * labels are the only state.
 */
package com.sap.dbmtk.demo.ui;

import com.sap.dbmtk.demo.utils.AseConnectionUtils;
import com.sap.dbmtk.demo.utils.DbUtils;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Status bar at the bottom of the main window: the server we are connected to, and the state of
 * the connection.
 */
public class StatusBar
extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final String NOT_CONNECTED_STR = "Not Connected";

	private JLabel _atLineCol_lbl = new JLabel();
	private JLabel _connState_lbl = new JLabel();
	/**
	 * Starts as "Not Connected"; setNotConnected puts this same text back.
	 */
	private JLabel _serverName_lbl = new JLabel(NOT_CONNECTED_STR);

	/**
	 * What we know about the server we are connected to
	 */
	public static class ServerInfo
	{
		public String _srvStr;
		public String _productName;
		public String _productVersion;
		public String _serverName;
		public String _username;
		public String _url;
		public String _sysListeners;
		public String _srvCharset;
		public String _srvSortorder;
		public String _clientCharsetId;
		public String _clientCharsetName;
		public String _clientCharsetDesc;

		/**
		 * Only stores the values. A null argument appears as the text "null" in the label or
		 * tooltip, because the fields are joined by string concatenation.
		 */
		public ServerInfo(String srvStr, String productName, String productVersion, String serverName, String username, String url, String sysListeners, String srvCharset, String srvSortorder, String clientCharsetId, String clientCharsetName, String clientCharsetDesc)
		{
			_srvStr            = srvStr;
			_productName       = productName;
			_productVersion    = productVersion;
			_serverName        = serverName;
			_username          = username;
			_url               = url;
			_sysListeners      = sysListeners;
			_srvCharset        = srvCharset;
			_srvSortorder      = srvSortorder;
			_clientCharsetId   = clientCharsetId;
			_clientCharsetName = clientCharsetName;
			_clientCharsetDesc = clientCharsetDesc;
		}
	}

	public StatusBar()
	{
		setLayout(new MigLayout("insets 1 3 1 3"));

		// With MigLayout "hidemode 3", the label takes no space while hidden.
		add(_atLineCol_lbl, "hidemode 3");
		add(_connState_lbl, "");
		add(new JSeparator(SwingConstants.VERTICAL), "growy");
		// growx and pushx give the server name all the width left in the row.
		add(_serverName_lbl, "growx, pushx");
	}

	/** Show or hide the "line, column" field */
	public void setVisibleAtLineCol(boolean visible)
	{
		_atLineCol_lbl.setVisible(visible);
	}

	/** Clear the connection information */
	public void setNotConnected()
	{
		_serverName_lbl.setText(NOT_CONNECTED_STR);
		// A null tooltip removes the tooltip, so the old server details are no longer shown.
		_serverName_lbl.setToolTipText(null);
		_connState_lbl.setText("");
	}

	/** Show the server, with all we know about it in the tooltip */
	public void setServerInfo(ServerInfo si)
	{
		// For example, srvStr "SRV1" and username "user1" give "SRV1 (user1)".
		_serverName_lbl.setText(si._srvStr + " (" + si._username + ")");
		// The client charset row joins id, name and description with single spaces.
		_serverName_lbl.setToolTipText("<html><table>"
			+ "<tr><td><b>Product Name</b></td><td>"        + si._productName       + "</td></tr>"
			+ "<tr><td><b>Product Version</b></td><td>"     + si._productVersion    + "</td></tr>"
			+ "<tr><td><b>Server Name</b></td><td>"         + si._serverName        + "</td></tr>"
			+ "<tr><td><b>User Name</b></td><td>"           + si._username          + "</td></tr>"
			+ "<tr><td><b>URL</b></td><td>"                 + si._url               + "</td></tr>"
			+ "<tr><td><b>Listeners</b></td><td>"           + si._sysListeners      + "</td></tr>"
			+ "<tr><td><b>Server Charset</b></td><td>"      + si._srvCharset        + "</td></tr>"
			+ "<tr><td><b>Server Sort Order</b></td><td>"   + si._srvSortorder      + "</td></tr>"
			+ "<tr><td><b>Client Charset</b></td><td>"      + si._clientCharsetId + " " + si._clientCharsetName + " " + si._clientCharsetDesc + "</td></tr>"
			+ "</table></html>");
	}

	/** Show the transaction state of an ASE connection */
	public void setAseConnectionStateInfo(AseConnectionUtils.ConnectionStateInfo csi)
	{
		// For example, counts 1, 0 and 3 give "TranCount=1, Chained=0, Locks=3". @@transtate is
		// added only when it was read; getAseConnectionStateInfo leaves it at -1 for SQL Server or
		// when it was not asked for.
		String str = "TranCount=" + csi._tranCount + ", Chained=" + csi._tranChained + ", Locks=" + csi._lockCount;
		if (csi.isTranStateUsed())
			str += ", " + csi.getTranStateDescription();
		_connState_lbl.setText(str);
	}

	/** Show the state of a JDBC connection */
	public void setJdbcConnectionStateInfo(DbUtils.JdbcConnectionStateInfo csi)
	{
		_connState_lbl.setText("AutoCommit=" + csi._autocommit + ", Isolation=" + csi.getIsolationLevelStr());
	}
}
