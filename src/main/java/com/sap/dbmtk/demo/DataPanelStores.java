/*
 * Lists every store through get_stores, read-only with the edit buttons hidden and the tooltip
 * checkbox shown; the rows come back through the single OUT cursor parameter.
 */
package com.sap.dbmtk.demo;

import java.util.Arrays;
import java.util.List;

/**
 * All stores.
 */
public class DataPanelStores
extends DataPanelAbstract
{
	private static final long serialVersionUID = 1L;

	public DataPanelStores(DemoApp owner)
	{
		super(owner, "Stores", false);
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
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_stores(?)}");
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}

	/** The key is read, for the program, but not shown */
	@Override
	public List<String> getHiddenColumns()
	{
		// Arrays.asList returns a fixed-size list, so callers cannot add more column names to it.
		return Arrays.asList("store_id");
	}
}
