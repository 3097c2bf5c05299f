/*
 * Exercises the Orders tab's New, Change and Remove buttons through the AddOrChangeOrder dialog.
 * It types into the dialog's private fields by reflection and checks the results with the test's
 * own JDBC connection. The first test stores an order and keeps its id in _newOrderId; the change
 * and remove tests select that order in the tab, and remove expects the single line that change
 * left. Other tests cover refused lines, whole orders rolled back on a failed insert, and decimals
 * in formatted numbers.
 */
package com.sap.dbmtk.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * The Orders tab: New, Change and Remove through the order dialog, as DataPanelOrders opens it.
 */
@Order(4)
class OrdersTest
{
	/** The newest order, or null */
	private static Integer _newOrderId = null;

	/** The rows of a query, with its parameters */
	private static String query(String sql, Object... params) throws Exception
	{
		try (Connection conn = Gui.jdbc(); PreparedStatement pstmnt = conn.prepareStatement(sql))
		{
			for (int p=0; p<params.length; p++)
				pstmnt.setObject(p+1, params[p]);
			ResultSet rs = pstmnt.executeQuery();
			StringBuilder sb = new StringBuilder();
			// Values are joined with commas and rows with a bar, so two rows of three columns give
			// "a,b,c|d,e,f" and no rows give an empty string.
			while (rs.next())
				for (int c=1; c<=rs.getMetaData().getColumnCount(); c++)
					sb.append(c > 1 ? "," : (sb.length() > 0 ? "|" : "")).append(rs.getString(c));
			return sb.toString();
		}
	}

	/** Set a field's text, as typed */
	private static void type(AddOrChangeOrder dialog, String field, String text) throws Exception
	{
		JTextField txt = Gui.field(dialog, AddOrChangeOrder.class, field);
		// validateContent runs right after the text is set, on the event thread, so the problem
		// label and buttons match the new text before the next step.
		Gui.edt(() -> { txt.setText(text); dialog.validateContent(); return null; });
	}

	/** Type in a field and press Enter, which looks the text up */
	private static void lookup(AddOrChangeOrder dialog, String field, String text) throws Exception
	{
		type(dialog, field, text);
		JTextField txt = Gui.field(dialog, AddOrChangeOrder.class, field);
		// The Enter action is queued with invokeLater rather than run through Gui.edt, because it
		// may open a modal pick list that would block a waiting call; flush then lets it run.
		SwingUtilities.invokeLater(() -> txt.postActionEvent());
		Gui.flush();
	}

	/** Look the title up, and add the line with Add/Change */
	private static void addLine(AddOrChangeOrder dialog, String title, String quantity, String discount) throws Exception
	{
		lookup(dialog, "_title_txt", title);
		type(dialog, "_quantity_txt", quantity);
		type(dialog, "_discount_txt", discount);
		Gui.click(dialog, "Add/Change");
		Gui.flush();
	}

	private static JXTable lines(AddOrChangeOrder dialog) throws Exception
	{
		return Gui.field(dialog, AddOrChangeOrder.class, "_orderDetails_tab");
	}

	/** Open the dialog with the panel's button, for the selected order */
	private static AddOrChangeOrder open(DemoApp app, String button) throws Exception
	{
		Gui.selectTab(app, DemoApp.TAB_ORDERS);
		// When the first test has stored an order, it is selected before the button is clicked, so
		// Change and Remove open that order.
		if (_newOrderId != null)
			PanelsTest.select(app._orders, "order_id", _newOrderId);
		Gui.click(app._orders, button);
		return Gui.window(AddOrChangeOrder.class);
	}

	private static void ok(AddOrChangeOrder dialog) throws Exception
	{
		Gui.click(dialog, "OK");
		Gui.waitFor(() -> ! dialog.isShowing());
		Gui.flush();
	}

	@Test
	@Order(1)
	void newOrderWithTwoLinesIsStoredAndShown() throws Exception
	{
		DemoApp app = Gui.connected();
		AddOrChangeOrder dialog = open(app, "New");

		// several stores match: the pick list is shown
		lookup(dialog, "_store_txt", "");
		SqlPickList pickList = Gui.window(SqlPickList.class);
		assertEquals(4, pickList.getRowCount());
		Gui.edt(() -> { Gui.find(pickList, JXTable.class).setRowSelectionInterval(2, 2); return null; });
		Gui.click(pickList, "OK");
		Gui.waitFor(() -> ! pickList.isShowing());
		Gui.flush();
		assertEquals("Page One", Gui.<JTextField>field(dialog, AddOrChangeOrder.class, "_store_txt").getText());

		// one title matches: it is taken at once
		addLine(dialog, "Everyday", "3", "0");
		addLine(dialog, "Practical", "5", "2.5");
		assertEquals(2, lines(dialog).getRowCount());

		ok(dialog);
		// The new order is taken as the highest order_id, which holds only while no other order is
		// added between OK and this query.
		_newOrderId = Integer.valueOf(query("select max(order_id) from orders"));
		assertEquals("Page One", query("select s.store_name from orders o join stores s on s.store_id = o.store_id where order_id = ?", _newOrderId));
		assertEquals("978-0-1000-0002-8,3,0.00|978-0-1000-0004-2,5,2.50", query("select isbn, quantity, discount from order_details where order_id = ? order by isbn", _newOrderId));

		// the Orders tab is refreshed, and the new order's details follow its selection
		assertEquals(5, app._orders.getTable().getRowCount());
		PanelsTest.select(app._orders, "order_id", _newOrderId);
		assertEquals(2, app._orderDetails.getTable().getRowCount());
	}

	@Test
	@Order(2)
	void aLineThatTheServerRefusesIsShownInRedAndKeptOut() throws Exception
	{
		AddOrChangeOrder dialog = open(Gui.connected(), "New");
		JLabel problem = Gui.field(dialog, AddOrChangeOrder.class, "_od_problemDesc");

		type(dialog, "_title_txt", "Everyday Baking");
		type(dialog, "_isbn_txt", "978-0-1000-0003-5");
		Gui.click(dialog, "Add/Change");
		Gui.flush();
		// A title and an ISBN that belong to different titles are refused, with both named in the
		// message; _od_add is then disabled and no line is added.
		assertEquals("ISBN '978-0-1000-0003-5' belongs to the title 'Introduction to Databases', not to 'Everyday Baking'.", problem.getText());
		assertFalse(Gui.<JButton>field(dialog, AddOrChangeOrder.class, "_od_add").isEnabled());
		assertEquals(0, lines(dialog).getRowCount());

		// the client's own check
		type(dialog, "_quantity_txt", "many");
		assertEquals("Quantity must be a Integer", problem.getText());

		Gui.click(dialog, "Cancel");
		Gui.waitFor(() -> ! dialog.isShowing());
	}

	@Test
	@Order(3)
	void changeReplacesTheLines() throws Exception
	{
		AddOrChangeOrder dialog = open(Gui.connected(), "Change");
		assertEquals("" + _newOrderId, Gui.<JTextField>field(dialog, AddOrChangeOrder.class, "_order_id_txt").getText());
		assertEquals(2, lines(dialog).getRowCount());

		// a line with the same title and ISBN replaces the old one
		addLine(dialog, "Everyday", "7", "1");
		assertEquals(2, lines(dialog).getRowCount());
		// Remove drops the selected line
		Gui.edt(() -> { lines(dialog).setRowSelectionInterval(1, 1); return null; });
		Gui.click(dialog, "Remove");
		Gui.flush();
		assertEquals(1, lines(dialog).getRowCount());

		ok(dialog);
		assertEquals("978-0-1000-0002-8,7,1.00", query("select isbn, quantity, discount from order_details where order_id = ?", _newOrderId));
	}

	@Test
	@Order(4)
	void aFailingDetailInsertRollsTheWholeOrderBack() throws Exception
	{
		// TMP-1 exists only while the dialog looks it up and is deleted before OK, so the second
		// detail insert fails on its foreign key. The order count must stay unchanged, showing the
		// order insert was rolled back too.
		Gui.update("insert into titles (isbn, title, pub_id) values ('TMP-1', 'Temporary Title', 1)");
		String ordersBefore = query("select count(*) from orders");

		AddOrChangeOrder dialog = open(Gui.connected(), "New");
		lookup(dialog, "_store_txt", "Corner");
		addLine(dialog, "Everyday", "1", "0");
		addLine(dialog, "Temporary", "1", "0");
		assertEquals(2, lines(dialog).getRowCount());
		// the title goes from the database before OK is pressed
		Gui.update("delete from titles where isbn = 'TMP-1'");

		Gui.click(dialog, "OK");
		String msg = Gui.message();
		assertTrue(msg.contains("insert_order_detail:row=2") && msg.contains("foreign key constraint fails"), msg);
		assertTrue(dialog.isShowing());
		assertEquals(ordersBefore, query("select count(*) from orders"));

		// a store that is not there is refused, and leaves no order either
		type(dialog, "_store_txt", "No Such Store");
		Gui.edt(() -> { lines(dialog).setRowSelectionInterval(1, 1); return null; });
		Gui.click(dialog, "Remove");
		Gui.flush();
		Gui.click(dialog, "OK");
		msg = Gui.message();
		assertTrue(msg.contains("at: insert_order") && msg.contains("Unknown store: 'No Such Store'"), msg);
		assertTrue(dialog.isShowing());
		assertEquals(ordersBefore, query("select count(*) from orders"));
		assertTrue(Gui.connected().getConnection().getAutoCommit());

		Gui.click(dialog, "Cancel");
		Gui.waitFor(() -> ! dialog.isShowing());
	}

	@Test
	@Order(5)
	void formattedNumbersKeepTheirDecimals() throws Exception
	{
		DemoApp app = Gui.connected();
		// The dialog is built on the event thread but never shown, only to call
		// getBigDecimalValue. The double 0.1 must come back as exactly 0.1, and 12.345 keeps its
		// three decimals.
		AddOrChangeOrder dialog = Gui.edt(() -> new AddOrChangeOrder(app.getWindow(), app, AddOrChangeAbstract.OpType.INSERT));
		JFormattedTextField field = new JFormattedTextField(0.1);
		assertEquals(new BigDecimal("0.1"), dialog.getBigDecimalValue(field));
		field.setValue(new BigDecimal("12.345"));
		assertEquals(new BigDecimal("12.345"), dialog.getBigDecimalValue(field));
		dialog.dispose();
	}

	@Test
	@Order(6)
	void removeDeletesTheOrder() throws Exception
	{
		DemoApp app = Gui.connected();
		AddOrChangeOrder dialog = open(app, "Remove");
		// The order left by the change test has one line; Remove must delete the order and its
		// details, and the tab drops from 5 rows back to 4.
		assertEquals(1, lines(dialog).getRowCount());
		ok(dialog);

		assertEquals("0", query("select count(*) from orders where order_id = ?", _newOrderId));
		assertEquals("0", query("select count(*) from order_details where order_id = ?", _newOrderId));
		assertEquals(4, app._orders.getTable().getRowCount());
	}
}
