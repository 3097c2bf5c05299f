/*
 * Lists every title read-only through the get_titles procedure, with the edit buttons hidden and
 * the tooltip checkbox shown.
 */
package com.sap.dbmtk.demo;

/**
 * All titles, with their publisher.
 */
public class DataPanelTitles
extends DataPanelAbstract
{
	private static final long serialVersionUID = 1L;

	public DataPanelTitles(DemoApp owner)
	{
		super(owner, "Titles", false);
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
	public boolean showTableToolTipCheckbox()
	{
		return true;
	}

	@Override
	public SqlStatement getTableDataSqlStatement()
	{
		// The call text keeps the ${PKG:titles_pkg} token as written, directly in front of the
		// procedure name; the other panels' calls have no such token.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call ${PKG:titles_pkg}get_titles(?)}");
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}
}
