package com.sap.dbmtk.demo;

import java.sql.Types;

/**
 * Titles of the author selected in the authors panel.
 */
public class DataPanelAuthorTitles
extends DataPanelAbstract
{
	/**
	 * Panel tables are not edited here; the Add, Change and Remove buttons are turned off below.
	 */
	private static final long serialVersionUID = 1L;

	/** au_id of the selected row in the parent panel, null when none is selected */
	private Integer _au_id = null;

	public DataPanelAuthorTitles(DemoApp owner)
	{
		super(owner, "Author Titles", true);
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
		// The parameters are added in the same order as the ? marks: the author id first, then the
		// OUT cursor that carries the rows.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_author_titles(?, ?)}");
		stmnt.addParam(SqlStatementParam.createInParam("au_id", Types.INTEGER, _au_id));
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}

	/** Show the titles of the author selected in the parent */
	@Override
	public void onParentTableSelection(DataPanelAbstract parent)
	{
		int vrow = parent.getTable().getSelectedRow();
		// With no row selected, au_id becomes null and is passed as a null IN value.
		_au_id = (vrow < 0) ? null : parent.getTable().getValueAsInteger(vrow, "au_id", false);
		refreshTableData();
	}
}
