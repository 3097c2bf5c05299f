/*
 * Lists every publisher through get_publishers, read-only: the add, change and remove buttons are
 * hidden, and the only statement parameter is the OUT cursor that carries the rows.
 */
package com.sap.dbmtk.demo;

/**
 * All publishers; the titles of the selected publisher are shown beside them.
 */
public class DataPanelPublishers
extends DataPanelAbstract
{
	private static final long serialVersionUID = 1L;

	public DataPanelPublishers(DemoApp owner)
	{
		super(owner, "Publishers", true);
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

	/**
	 * The tooltip checkbox is shown, but the tooltip text itself is not overridden here.
	 */
	@Override
	public boolean showTableToolTipCheckbox()
	{
		return true;
	}

	@Override
	public SqlStatement getTableDataSqlStatement()
	{
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_publishers(?)}");
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}
}
