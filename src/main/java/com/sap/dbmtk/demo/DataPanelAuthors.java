/*
 * Lists every author through the get_authors procedure, read-only with all three edit buttons
 * hidden. The rows come back through the single OUT cursor parameter, and hovering a row can show
 * a tooltip with the author's picture.
 */
package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.ResultSetTableModel;

/**
 * All authors; the titles of the selected author are shown beside them.
 */
public class DataPanelAuthors
extends DataPanelAbstract
{
	private static final long serialVersionUID = 1L;

	public DataPanelAuthors(DemoApp owner)
	{
		super(owner, "Authors", true);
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
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_authors(?)}");
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}

	/** The row's values, with the author's picture */
	@Override
	public String getTableToolTipText(ResultSetTableModel rstm, int mrow, int mcol)
	{
		// Hands the photo procedure call and the au_id key column to the shared tooltip helper of
		// the base class.
		return getTableToolTipTextWithPicture(rstm, mrow, mcol, "{call get_author_photo(?,?)}", "au_id", AddOrChangeAbstract.NO_PICTURE, null);
	}
}
