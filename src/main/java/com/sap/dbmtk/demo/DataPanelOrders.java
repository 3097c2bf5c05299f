package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.AddOrChangeAbstract.OpType;

/**
 * All orders. New, Change and Remove open the order dialog; the details of the selected orders
 * are shown beside them.
 */
public class DataPanelOrders
extends DataPanelAbstract
{
	/**
	 * This is the only panel here whose Add, Change and Remove buttons are shown.
	 */
	private static final long serialVersionUID = 1L;

	public DataPanelOrders(DemoApp owner)
	{
		super(owner, "Orders", true);
	}

	@Override
	public boolean showTableToolTipCheckbox()
	{
		return true;
	}

	@Override
	public SqlStatement getTableDataSqlStatement()
	{
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_orders(?)}");
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}

	@Override
	public void actionAdd()
	{
		openOrderDialog(OpType.INSERT);
	}

	@Override
	public void actionChange()
	{
		openOrderDialog(OpType.UPDATE);
	}

	@Override
	public void actionRemove()
	{
		openOrderDialog(OpType.DELETE);
	}

	/** Open the order dialog, for UPDATE and DELETE with the selected order; refresh after OK */
	private void openOrderDialog(OpType opType)
	{
		// A new dialog is built on each press and disposed at the end.
		AddOrChangeOrder dialog = new AddOrChangeOrder(getOwner(), getConnectionProvider(), opType);
		// INSERT starts with empty fields. UPDATE and DELETE are filled from the selected row.
		if (opType != OpType.INSERT)
			dialog.setFields(getTable(), getTable().getSelectedRow());

		// The table is reloaded only after OK. The dialog is disposed either way.
		if (dialog.open() == AddOrChangeAbstract.OK)
			refreshTableData();
		dialog.dispose();
	}
}
