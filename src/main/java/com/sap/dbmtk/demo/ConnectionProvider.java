package com.sap.dbmtk.demo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Hands out the application's database connection, and collects warning messages from it.
 */
public interface ConnectionProvider
{
	/** Get the connection, same as getConnection(false) */
	public Connection getConnection() throws SQLException;

	/** Get the connection, checking that it is alive when forced or when the last check is old */
	public Connection getConnection(boolean forceConnectionCheck) throws SQLException;

	/** Are we connected to a database */
	public boolean isConnected();

	/** AutoCommit mode as it was when the connection was made */
	public boolean isAutoCommitEnabledAtConnect();

	/** Get the recorded warning messages; with reset a new empty list takes their place */
	public List<DbMessage> getWarningMessages(boolean reset);

	/** Record a warning message */
	public void addWarningMessage(DbMessage message);
}
