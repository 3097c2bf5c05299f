/*
 * Fills a read-only table from the get_demo_statistics procedure, whose rows come back through one
 * OUT cursor parameter, with all edit buttons hidden.
 */
package com.sap.dbmtk.demo;

/**
 * Number of rows in each table of the demo database.
 */
public class DataPanelStatistics
extends DataPanelAbstract
{
	private static final long serialVersionUID = 1L;

	public DataPanelStatistics(DemoApp owner)
	{
		super(owner, "Demo Statistics", false);
	}

	@Override
	public boolean showAddButton()
	{
		return false;
	}

	@Override
	public boolean showChangeButton()
	{
		return false;
	}

	@Override
	public boolean showRemoveButton()
	{
		return false;
	}

	@Override
	public SqlStatement getTableDataSqlStatement()
	{
		// Takes no IN parameters, so each refresh runs the same call.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_demo_statistics(?)}");
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}
}
