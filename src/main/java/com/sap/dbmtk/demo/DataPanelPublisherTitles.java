package com.sap.dbmtk.demo;

import java.sql.Types;

/**
 * Titles of the publisher selected in the publishers panel.
 */
public class DataPanelPublisherTitles
extends DataPanelAbstract
{
	/**
	 * Read-only panel that follows the selection in the publishers panel.
	 */
	private static final long serialVersionUID = 1L;

	/** pub_id of the selected row in the parent panel, null when none is selected */
	private Integer _pub_id = null;

	public DataPanelPublisherTitles(DemoApp owner)
	{
		super(owner, "Publisher Titles", true);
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
		// The parameters are added in the order of the ? marks: the publisher id, then the OUT
		// cursor.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_publisher_titles(?, ?)}");
		stmnt.addParam(SqlStatementParam.createInParam("pub_id", Types.INTEGER, _pub_id));
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}

	/** Show the titles of the publisher selected in the parent */
	@Override
	public void onParentTableSelection(DataPanelAbstract parent)
	{
		int vrow = parent.getTable().getSelectedRow();
		// With no row selected, pub_id becomes null and is passed as a null IN value.
		_pub_id = (vrow < 0) ? null : parent.getTable().getValueAsInteger(vrow, "pub_id", false);
		refreshTableData();
	}
}
