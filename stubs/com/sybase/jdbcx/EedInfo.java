// Stand-in for the Sybase jConnect driver's EedInfo interface, which no registry serves: only the
// members that SqlStatement.getSqlMessages() calls. A real jConnect driver, when present, supplies its own.
package com.sybase.jdbcx;

/**
 * Extended error data that the jConnect driver attaches to its SQLException and SQLWarning objects.
 */
public interface EedInfo
{
	/** Severity of the server message */
	public int getSeverity();

	/** State of the server message */
	public int getState();

	/** Name of the server that sent the message */
	public String getServerName();

	/** Name of the stored procedure that raised the message, or null */
	public String getProcedureName();

	/** Line number in the batch or procedure */
	public int getLineNumber();

	/** Status of the message */
	public int getStatus();

	/** Transaction state when the message was raised */
	public int getTranState();
}
