package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.utils.StringUtil;

import java.sql.Types;

/**
 * Details of the orders selected in the orders panel.
 */
public class DataPanelOrderDetails
extends DataPanelAbstract
{
	private static final long serialVersionUID = 1L;

	/** ids of the orders selected in the parent panel, comma separated; null when none is selected */
	private String _order_id_list = null;

	/**
	 * Read-only panel that follows the selection in the orders panel.
	 */
	public DataPanelOrderDetails(DemoApp owner)
	{
		super(owner, "Order Details", true);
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
		// The order ids go in as one VARCHAR, so any number of selected orders fits one call.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_order_details(?, ?)}");
		stmnt.addParam(SqlStatementParam.createInParam("order_id_list", Types.VARCHAR, _order_id_list));
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		return stmnt;
	}

	/** Show the details of the orders selected in the parent */
	@Override
	public void onParentTableSelection(DataPanelAbstract parent)
	{
		// Every selected row counts. For example, two selected orders give both their order_id
		// values in one string, in selection order.
		int[] vrows = parent.getTable().getSelectedRows();
		String[] ids = new String[vrows.length];
		for (int i=0; i<vrows.length; i++)
			ids[i] = parent.getTable().getValueAsString(vrows[i], "order_id", false);
		// An empty selection gives null, not an empty string.
		_order_id_list = (ids.length == 0) ? null : StringUtil.toCommaStr(ids);
		refreshTableData();
	}
}
