/*
 * Builds a modal connect dialog with driver class, URL, user and password fields. Pressing OK or
 * Enter loads the driver class, opens a connection through DriverManager and reads driver and
 * product details from its metadata; only on success is the dialog hidden and the connection type
 * set to JDBC_CONN. The caller shows the dialog, which blocks until it is hidden, then checks
 * getConnectionType before taking the connection and its details from the getters.
 */
package com.sap.dbmtk.demo.ui;

import com.sap.dbmtk.demo.utils.DbUtils;
import com.sap.dbmtk.demo.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Modal dialog that connects to a database through a JDBC driver. The defaults can be set with the
 * system properties dbmtk.jdbc.driver, dbmtk.jdbc.url, dbmtk.jdbc.user and dbmtk.jdbc.password.
 */
public class ConnectionDialog
extends JDialog
implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private static Logger _logger = Logger.getLogger(ConnectionDialog.class);

	/** Connection types, as DemoApp knows them */
	public static final int CANCEL_CONN = 0;
	public static final int JDBC_CONN   = 4;

	/**
	 * Each field takes its system property when that is set, else the second argument as its
	 * default; the width of 40 columns sizes the dialog through pack.
	 */
	private JTextField     _driver_txt = new JTextField(System.getProperty("dbmtk.jdbc.driver",   "org.mariadb.jdbc.Driver"), 40);
	private JTextField     _url_txt    = new JTextField(System.getProperty("dbmtk.jdbc.url",      "jdbc:mariadb://localhost:3306/dbmtk_demo"), 40);
	private JTextField     _user_txt   = new JTextField(System.getProperty("dbmtk.jdbc.user",     "dbmtk"));
	private JPasswordField _passwd_txt = new JPasswordField(System.getProperty("dbmtk.jdbc.password", "dbmtk"));
	private JButton        _ok_but     = new JButton("OK");
	private JButton        _cancel_but = new JButton("Cancel");

	/**
	 * Stays at CANCEL_CONN unless a connect succeeds, so closing from the title bar or a failed
	 * connect both read as cancelled.
	 */
	private int        _connType = CANCEL_CONN;
	private Connection _conn     = null;
	/**
	 * These details stay null until a connect succeeds.
	 */
	private String     _driverName;
	private String     _driverVersion;
	private String     _productName;
	private String     _productVersion;
	private String     _serverName;

	public ConnectionDialog(JFrame owner)
	{
		// Modal, so showing the dialog blocks the caller until it is hidden.
		super(owner, "Connect", true);

		// Two columns: labels, and fields that grow with the dialog.
		setLayout(new MigLayout("", "[][grow]"));
		add(new JLabel("JDBC Driver"), "");
		add(_driver_txt,               "growx, wrap");
		add(new JLabel("JDBC URL"),    "");
		add(_url_txt,                  "growx, wrap");
		add(new JLabel("Username"),    "");
		add(_user_txt,                 "growx, wrap");
		add(new JLabel("Password"),    "");
		add(_passwd_txt,               "growx, wrap 15");
		add(_ok_but,                   "span, split, tag ok");
		add(_cancel_but,               "tag cancel");

		_ok_but    .addActionListener(this);
		_cancel_but.addActionListener(this);
		// Enter in any field presses OK.
		getRootPane().setDefaultButton(_ok_but);

		pack();
		setLocationRelativeTo(owner);
	}

	/** OK connects, and on failure shows the error and stays open; Cancel closes */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (_cancel_but.equals(e.getSource()))
		{
			_connType = CANCEL_CONN;
			setVisible(false);
			return;
		}

		try
		{
			// Loading the class lets the driver register itself with DriverManager; a wrong name
			// fails here with ClassNotFoundException and goes to the catch.
			Class.forName(_driver_txt.getText().trim());
			_conn = DriverManager.getConnection(getUrl(), getUsername(), new String(_passwd_txt.getPassword()));

			DatabaseMetaData md = _conn.getMetaData();
			_driverName     = md.getDriverName();
			_driverVersion  = md.getDriverVersion();
			_productName    = md.getDatabaseProductName();
			_productVersion = md.getDatabaseProductVersion();
			// the host and port part of the URL
			_serverName     = getUrl().replaceFirst("^[^/]*//([^/;?]*).*$", "$1");

			// Set only after every detail is read, so a failure in the metadata calls leaves the
			// type unchanged and the dialog open.
			_connType = JDBC_CONN;
			setVisible(false);
		}
		catch (Exception ex)
		{
			// Failures are logged and shown but not rethrown; the dialog stays visible so the user
			// can correct the fields and try again.
			_logger.info("Connecting to '" + getUrl() + "' failed. Caught: " + ex);
			SwingUtils.showErrorMessage(this, "Connect failed", "<html>Connecting to <b>" + getUrl() + "</b> failed.<br><br>" + ex + "</html>", ex);
		}
	}

	/** @return 0 when the dialog was cancelled, else 4 (JDBC) */
	public int        getConnectionType()          { return _connType; }
	public Connection getConnection()              { return _conn; }
	public String     getDriverName()              { return _driverName; }
	public String     getDriverVersion()           { return _driverVersion; }
	public String     getDatabaseProductName()     { return _productName; }
	public String     getDatabaseProductVersion()  { return _productVersion; }
	public String     getDatabaseServerName()      { return _serverName; }
	/**
	 * Both read the text fields at each call, trimmed of surrounding blanks, so a later edit
	 * changes what they return.
	 */
	public String     getUsername()                { return _user_txt.getText().trim(); }
	public String     getUrl()                     { return _url_txt.getText().trim(); }

	/** @return true if we are connected to this product */
	public boolean isDatabaseProduct(String productName)
	{
		// Compares the product name from the last successful connect, which is null before any
		// connect.
		return DbUtils.isProductName(_productName, productName);
	}
}
