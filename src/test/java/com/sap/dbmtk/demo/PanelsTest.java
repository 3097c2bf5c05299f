/*
 * Drives the connected demo application through its tabs and checks what the panels read from the
 * demo database. It covers the rows loaded when a tab is first selected, refresh, header and row
 * tooltips, child panels that follow their parent's selection, filtering, the SQL trace, and the
 * error message when a call fails. Each test starts from Gui.connected(), does its Swing work
 * inside Gui.edt, and waits with Gui.flush or Gui.waitFor before asserting. Changes to shared data
 * or settings are undone in a finally block or by clicking a second time, so the row counts and
 * settings stay the same for the next test.
 */
package com.sap.dbmtk.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.sap.dbmtk.demo.ui.ResultSetTableModel;
import com.sap.dbmtk.demo.ui.SqlProgressDialog;

/**
 * The tabs and their panels, read from the procedures of the demo database.
 */
@Order(3)
class PanelsTest
{
	/** Select the view rows whose column has one of the values, and wait for the children */
	static void select(DataPanelAbstract panel, String colName, int... values) throws Exception
	{
		// The selection is rebuilt inside Gui.edt so the table is read and changed in one step.
		// Rows are scanned by view index, so a row hidden by a filter can't be selected. With no
		// values given, nothing is selected and the selection stays cleared.
		Gui.edt(() -> {
			ResultSetTable table = panel.getTable();
			table.clearSelection();
			for (int v=0; v<table.getRowCount(); v++)
				for (int value : values)
					if (value == table.getValueAsInteger(v, colName, false))
						table.addRowSelectionInterval(v, v);
			return null;
		});
		// Gives the child panels time to reload for the new selection before callers read them.
		Gui.flush();
	}

	/**
	 * Reads one column over all view rows into a sorted set, so duplicates collapse and row order
	 * doesn't matter. For example, the five detail rows of orders 1 and 2 give {"1", "2"}.
	 */
	private static Set<String> column(DataPanelAbstract panel, String colName)
	{
		Set<String> values = new TreeSet<String>();
		for (int v=0; v<panel.getTable().getRowCount(); v++)
			values.add(panel.getTable().getValueAsString(v, colName, false));
		return values;
	}

	@Test
	@Order(1)
	void everyTabLoadsItsRowsWhenFirstSelected() throws Exception
	{
		DemoApp app = Gui.connected();

		// A tab loads its rows only when it is first selected, so each count is checked right
		// after its selectTab.
		Gui.selectTab(app, DemoApp.TAB_TITLES);
		assertEquals(8, app._titles.getTable().getRowCount());
		assertTrue(app._titles.getTable().findViewColumn("pub_name", false) >= 0);

		Gui.selectTab(app, DemoApp.TAB_PUBLISHERS);
		assertEquals(3, app._publishers.getTable().getRowCount());

		Gui.selectTab(app, DemoApp.TAB_STORES);
		assertEquals(4, app._stores.getTable().getRowCount());
		// store_id is read but not shown
		assertEquals(-1, app._stores.getTable().findViewColumn("store_id", false));
		// getValueAsString still finds the column by name although it has no view column, so
		// hidden columns stay readable.
		assertEquals("1", app._stores.getTable().getValueAsString(0, "store_id", false));

		Gui.selectTab(app, DemoApp.TAB_ORDERS);
		assertEquals(4, app._orders.getTable().getRowCount());

		Gui.selectTab(app, DemoApp.TAB_STATS);
		assertEquals(8, app._statistics.getTable().getRowCount());
		assertEquals("6", app._statistics.getTable().getValueAsString(0, "row_count", false));

		Gui.selectTab(app, DemoApp.TAB_AUTHORS);
	}

	@Test
	void refreshReadsNewRows() throws Exception
	{
		DemoApp app = Gui.connected();
		Gui.selectTab(app, DemoApp.TAB_STORES);
		// The row is inserted behind the panel's back, so only the Refresh click can raise the
		// count from 4 to 5. The finally block deletes the row by name so other tests still see
		// four stores.
		Gui.update("insert into stores (store_name, city) values ('Refresh Test Store', 'Test City')");
		try
		{
			Gui.click(app._stores, "Refresh");
			Gui.flush();
			assertEquals(5, app._stores.getTable().getRowCount());
			assertTrue(column(app._stores, "store_name").contains("Refresh Test Store"));
		}
		finally
		{
			Gui.update("delete from stores where store_name = 'Refresh Test Store'");
		}
	}

	@Test
	void headerTooltipNamesTheColumnUnderTheMouse() throws Exception
	{
		DemoApp app = Gui.connected();
		Gui.selectTab(app, DemoApp.TAB_STORES);
		javax.swing.table.JTableHeader header = app._stores.getTable().getTableHeader();
		// the first column shown is store_name, as store_id is hidden
		Gui.edt(() -> header.getToolTipText(new java.awt.event.MouseEvent(header, java.awt.event.MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false)));

		// The tooltip window is found, read and then disposed on the event thread, so it doesn't
		// linger into later tests.
		javax.swing.JWindow tip = Gui.window(javax.swing.JWindow.class);
		String text = Gui.find(tip, javax.swing.JEditorPane.class).getText();
		assertTrue(text.contains("store_name") && text.contains("java.sql.Types.VARCHAR"), text);
		Gui.edt(() -> { tip.dispose(); return null; });
	}

	@Test
	void childPanelsFollowTheSelectionOfTheirParent() throws Exception
	{
		DemoApp app = Gui.connected();

		Gui.selectTab(app, DemoApp.TAB_AUTHORS);
		// _authorTitles shows the titles of the selected author, here author 3's two titles.
		select(app._authors, "au_id", 3);
		assertEquals(Set.of("Introduction to Databases", "Practical SQL Tuning"), column(app._authorTitles, "title"));

		Gui.selectTab(app, DemoApp.TAB_PUBLISHERS);
		select(app._publishers, "pub_id", 1);
		assertEquals(Set.of("Cooking with Seasonal Vegetables", "Everyday Baking"), column(app._publisherTitles, "title"));

		Gui.selectTab(app, DemoApp.TAB_ORDERS);
		// Selecting two orders shows the details of both together: five rows carrying order ids 1
		// and 2.
		select(app._orders, "order_id", 1, 2);
		assertEquals(Set.of("1", "2"), column(app._orderDetails, "order_id"));
		assertEquals(5, app._orderDetails.getTable().getRowCount());

		// Passing no values clears the selection, which empties the details panel.
		select(app._orders, "order_id");
		assertEquals(0, app._orderDetails.getTable().getRowCount());
	}

	@Test
	void filterNarrowsTheRowsAndShowsVisibleOfAll() throws Exception
	{
		DemoApp app = Gui.connected();
		Gui.selectTab(app, DemoApp.TAB_AUTHORS);

		// "Brandt" leaves one of the six authors, and the count label reads visible/all as "1/6".
		Gui.edt(() -> { app._authors._filter_txt.setText("Brandt"); return null; });
		assertEquals(1, app._authors.getTable().getRowCount());
		assertEquals("1/6", app._authors._filter_cnt.getText());

		// typing on into an unfinished expression keeps the last filter
		Gui.edt(() -> { app._authors._filter_txt.getDocument().insertString(6, "(", null); return null; });
		// The "(" goes in at offset 6, right after "Brandt", which makes the text an unfinished
		// expression.
		assertEquals("1/6", app._authors._filter_cnt.getText());

		// A blank filter shows every row again, giving "6/6".
		Gui.edt(() -> { app._authors._filter_txt.setText(" "); return null; });
		assertEquals("6/6", app._authors._filter_cnt.getText());
	}

	@Test
	void tooltipShowsTheRowWithTheAuthorsPicture() throws Exception
	{
		DemoApp app = Gui.connected();
		Gui.selectTab(app, DemoApp.TAB_AUTHORS);
		ResultSetTableModel rstm = (ResultSetTableModel) app._authors.getTable().getModel();
		// The count of prepared statements is taken before the tooltips are built and compared
		// after them.
		long prepared = Gui.preparedStatements();

		for (int mrow=0; mrow<rstm.getRowCount(); mrow++)
		{
			final int row = mrow;
			// Rows are taken from the model, not the view. Each tip must hold a file URL image and
			// the row's column 1 value.
			String tip = Gui.edt(() -> app._authors.getTableToolTipText(rstm, row, 0));
			// every author has a picture: its own, or the blank one
			assertTrue(tip.contains("<img src=\"file:///") && tip.contains(rstm.getValueAt(row, 1).toString()), tip);
		}
		// each picture's statement is closed with its ResultSet
		assertEquals(prepared, Gui.preparedStatements());

		// The first click turns the table tooltip off, and the setting is stored as "false" in the
		// USER_TEMP configuration. The second click turns it back on.
		Gui.click(app._authors, "Show Table Tooltip");
		Gui.flush();
		assertNull(app._authors.getTableToolTipText(rstm, 0, 0));
		assertTrue(Configuration().getProperty("Authors.table.tooltip.isSelected").equals("false"));
		Gui.click(app._authors, "Show Table Tooltip");
		Gui.flush();
	}

	private static com.sap.dbmtk.demo.utils.Configuration Configuration()
	{
		// Returns the USER_TEMP configuration that the tooltip and date-format tests read and
		// change.
		return com.sap.dbmtk.demo.utils.Configuration.getInstance("USER_TEMP");
	}

	@Test
	void sqlTraceListsTheStatementsAndRowCounts() throws Exception
	{
		DemoApp app = Gui.connected();
		// The refresh puts a fresh get_authors call, returning its six rows, into the trace.
		Gui.click(app._authors, "Refresh");
		Gui.flush();
		Gui.action(DemoApp.ACTION_OPEN_SQL_TRACE);
		SqlTraceWindow trace = Gui.window(SqlTraceWindow.class);

		String log = Gui.find(trace.getContentPane(), RSyntaxTextArea.class).getText();
		assertTrue(log.contains("{call get_authors()}"), log);
		assertTrue(log.contains("-- >>>>> ROWS Affected = 6 <<<<< --"), log);
		assertTrue(log.contains("-- 1: IN propname java.sql.Types.VARCHAR = 'use_package_variables'"), log);
		assertTrue(log.contains("-- OUTPUT VALUE: 2: OUT int_value java.sql.Types.INTEGER = 1"), log);
		// The pattern needs exactly two digits, a dot and three digits. The (?s) flag lets .* run
		// across the log's line breaks.
		assertTrue(log.matches("(?s).*-- EXEC TIME: \\d\\d\\.\\d\\d\\d   label='execute\\(\\)'.*"), log);

		Gui.click(trace, "Close");
		// Waits until the trace window is really hidden, so later tests don't find it.
		Gui.waitFor(() -> ! trace.isShowing());
	}

	@Test
	void aFailingProcedureCallShowsTheErrorWithTheSql() throws Exception
	{
		DemoApp app = Gui.connected();
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call no_such_procedure(?)}");
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		boolean[] result = new boolean[] {true};
		// execute is queued on the event thread so the test thread stays free to read the message
		// with Gui.message. result starts as true, so assertFalse proves that execute returned
		// false.
		javax.swing.SwingUtilities.invokeLater(() -> result[0] = stmnt.execute(app, app.getWindow(), "Calling it <b>failed.</b>"));

		String msg = Gui.message();
		// The message holds the caller's HTML text, the server's error and the SQL in a pre block.
		assertTrue(msg.contains("Calling it <b>failed.</b>") && msg.contains("no_such_procedure does not exist") && msg.contains("<pre>{call no_such_procedure(?)}</pre>"), msg);
		assertFalse(result[0]);
		// A failed call leaves the connection open.
		assertTrue(app.isConnected());
	}

	@Test
	void aFailureOutsideTheDatabaseIsShownAndReportedAsFailed() throws Exception
	{
		DemoApp app = Gui.connected();
		// a NUMERIC parameter is bound as a BigDecimal, so an Integer fails in the worker
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call delete_order_details(?)}");
		stmnt.addParam(SqlStatementParam.createInParam("order_id", Types.NUMERIC, 0));
		boolean[] result = new boolean[] {true};
		javax.swing.SwingUtilities.invokeLater(() -> result[0] = stmnt.execute(app, app.getWindow(), "Deleting it <b>failed.</b>"));

		String msg = Gui.message();
		// An error outside the database is reported by its exception class name in the same
		// message.
		assertTrue(msg.contains("Deleting it <b>failed.</b>") && msg.contains("ClassCastException"), msg);
		assertFalse(result[0]);
	}

	@Test
	void executeUpdateClosesItsStatement() throws Exception
	{
		DemoApp app = Gui.connected();
		// An unchanged count of prepared statements after executeUpdate shows that its statement
		// was closed.
		long prepared = Gui.preparedStatements();
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call delete_order_details(?)}");
		stmnt.addParam(SqlStatementParam.createInParam("order_id", Types.INTEGER, 0));
		Gui.edt(() -> stmnt.executeUpdate(app));
		assertEquals(prepared, Gui.preparedStatements());
	}

	@Test
	void dateAndTimeColumnsShowTheirFormatAndNulls() throws Exception
	{
		DemoApp app = Gui.connected();
		String[] types = new String[] {"Timestamp", "Date", "Time"};
		// The same "yyyy|HH" format is set for all three date and time classes, and it is removed
		// again in the finally block.
		for (String type : types)
			Configuration().setProperty("ResultSetTable.cellRenderer.format." + type, "yyyy|HH");
		try
		{
			// the first row decides each column's class and renderer, the second is all NULL
			SqlStatement stmnt = new SqlStatement(SqlStatement.Type.LANGUAGE, "select timestamp '2024-01-10 09:30:00' ts, date '2024-01-10' d, time '09:30:00' t union all select null, null, null");
			String cells = Gui.edt(() -> {
				stmnt.execute(app, (SqlProgressDialog) null);
				// A separate table is built just to render the result, with _titles as its panel.
				ResultSetTable table = new ResultSetTable(app._titles);
				table.setModel(stmnt.getResultSet(0));
				String text = "";
				for (int r=0; r<table.getRowCount(); r++)
					for (int c=0; c<table.getColumnCount(); c++)
						text += ((JLabel) table.prepareRenderer(table.getCellRenderer(r, c), r, c)).getText() + ",";
				return text;
			});
			// The timestamp gives "2024|09". The date has no time, so it gives "2024|00". The time
			// has no date, so its year is 1970, giving "1970|09". The NULL row renders as three
			// empty cells.
			assertEquals("2024|09,2024|00,1970|09,,,,", cells);
		}
		finally
		{
			for (String type : types)
				Configuration().remove("ResultSetTable.cellRenderer.format." + type);
		}
	}
}
