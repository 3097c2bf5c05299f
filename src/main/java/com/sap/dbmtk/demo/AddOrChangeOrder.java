/*
 * Builds a dialog form that adds, changes or deletes one order and its order-detail lines through
 * database procedure calls. createPanel lays out fields that depend on the operation type and
 * registers this instance as action, key and focus listener. Every user event ends in
 * validateContent, which updates the Add/Change button and the red problem text. Detail lines live
 * in an in-memory table model keyed by title plus ISBN until doInsert or doUpdate writes them
 * inside one transaction. setFields loads an existing order's id and details, and doUpdate and
 * doDelete then use that id.
 */
package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.GTable;
import com.sap.dbmtk.demo.utils.DbUtils;
import com.sap.dbmtk.demo.utils.StringUtil;
import com.sap.dbmtk.demo.utils.SwingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;

/**
 * One instance handles every field event itself, because it is the listener for all of them, and
 * dispatches on the event source.
 */
public class AddOrChangeOrder extends AddOrChangeAbstract implements ActionListener, KeyListener, FocusListener
{
	private static final long	serialVersionUID	= 1L;

	private static final String	NAME	= "Order";
	/**
	 * Background of a fresh text field, taken once, used to clear the orange duplicate marking on
	 * the title and ISBN fields.
	 */
	private static final Color	DEFAULT_BG_COLOR	= new JTextField().getBackground();

	/**
	 * Stays -1 until setFields loads an existing order; doUpdate and doDelete pass it to the
	 * procedures.
	 */
	private int					_order_id			= -1;

	private JLabel				_order_id_lbl		= new JLabel("order_id");
	private JTextField			_order_id_txt		= new JTextField();

	private JLabel				_store_lbl			= new JLabel("Store Name");
	private JTextField			_store_txt			= new JTextField();
	private JButton				_store_but			= new JButton("...");
	private JLabel				_orderdate_lbl		= new JLabel("Order Date");
	/**
	 * Defaults to the time the dialog object is created.
	 */
	private JXDatePicker		_orderdate_dtp		= new JXDatePicker(new Date(System.currentTimeMillis()));
	
	/**
	 * The model holds the detail rows in insertion order; the table shows them possibly sorted, so
	 * view row indexes must be converted before touching the model.
	 */
	private OrderDetailsModel	_orderDetails_mod		= new OrderDetailsModel();
	private OrderDetailsTable	_orderDetails_tab		= new OrderDetailsTable(_orderDetails_mod);
	
	private JLabel				_title_lbl			= new JLabel("Title");
	private JTextField			_title_txt			= new JTextField();
	private JButton				_title_but			= new JButton("...");
	
	private JLabel				_isbn_lbl			= new JLabel("ISBN");
	private JTextField			_isbn_txt			= new JTextField();
	private JButton				_isbn_but			= new JButton("...");
	
	private JLabel				_quantity_lbl		= new JLabel("Quantity");
	private JTextField			_quantity_txt		= new JTextField();
	
	private JLabel				_discount_lbl		= new JLabel("Discount");
	private JTextField			_discount_txt		= new JTextField();
	
	private JButton				_od_add				= new JButton("Add/Change");
	private JButton				_od_remove			= new JButton("Remove");
	/**
	 * Right-aligned text shown in red in insert and update mode, giving either the local problem
	 * text or a database validation warning.
	 */
	private JLabel				_od_problemDesc		= new JLabel("", SwingConstants.RIGHT);
	/**
	 * Warning returned by validate_order_detail; validateContent shows it once and then clears it.
	 */
	private String				_od_validateWarn	= null;

	
	public AddOrChangeOrder(Window owner, ConnectionProvider connProvider, OpType opType)
	{
		super(NAME, owner, connProvider,opType);
		// Called here rather than from the superclass constructor because this class's field
		// initializers only run after super() returns, so the components above exist by now.
		super.init();
	}

	@Override
	public JPanel createPanel()
	{
		JPanel panel = new JPanel();
		// Two columns: labels on the left, a growing input column on the right.
		panel.setLayout(new MigLayout("", "[][grow]"));

		// An order id exists only for an existing order, so it is shown read-only and only then.
		if (this.isUpdate() || this.isDelete())
		{
			_order_id_txt.setEnabled(false);
			panel.add(_order_id_lbl,  "");
			panel.add(_order_id_txt, "growx, pushx, wrap 20");
		}
		
		panel.add(_store_lbl, "");
		panel.add(_store_txt, "split, growx, pushx");
		panel.add(_store_but, "wrap");
		panel.add(_orderdate_lbl, "");
		panel.add(_orderdate_dtp, "growx, pushx, wrap 20");
		
		JPanel orderDetailsPanel = SwingUtils.createPanel("Order Details",true, new MigLayout("", "[][grow]"));
		
		JScrollPane scroll = new JScrollPane(_orderDetails_tab);
		scroll.setPreferredSize(new Dimension(570, 250));
		orderDetailsPanel.add(scroll,  "span, split, grow, push, wrap");
		
		// The detail editing controls appear only when details can change; delete mode shows the
		// table alone.
		if (this.isInsert() || this.isUpdate())
		{
			_od_problemDesc.setForeground(Color.RED);
			orderDetailsPanel.add(_title_lbl, "");
			orderDetailsPanel.add(_title_txt, "split, growx, pushx");
			orderDetailsPanel.add(_title_but, "wrap");
			orderDetailsPanel.add(_isbn_lbl, "");
			orderDetailsPanel.add(_isbn_txt, "split, growx, pushx");
			orderDetailsPanel.add(_isbn_but, "wrap");
			orderDetailsPanel.add(_quantity_lbl, "");
			orderDetailsPanel.add(_quantity_txt, "growx, pushx, wrap");
			orderDetailsPanel.add(_discount_lbl, "");
			orderDetailsPanel.add(_discount_txt, "growx, pushx, wrap");
			
			orderDetailsPanel.add(_od_problemDesc, "span, split, growx, pushx");
			orderDetailsPanel.add(_od_add, "");
			orderDetailsPanel.add(_od_remove, "wrap");
			this.setDefaultOrderDetails();
		}
		
		panel.add(orderDetailsPanel,  "span, grow, push, wrap");

		// The store and date of an existing order cannot be edited; doUpdate rewrites only the
		// detail rows.
		if (this.isDelete() || this.isUpdate())
		{
			_store_txt.setEnabled(false);
			_store_but.setEnabled(false);
			_orderdate_dtp.setEnabled(false);
			if (this.isDelete())
			{
				_orderDetails_tab.setEnabled(false);
			}
			
		}

		_store_txt.addActionListener(this);
		_store_but.addActionListener(this);
		_title_txt.addActionListener(this);
		_title_but.addActionListener(this);
		_isbn_txt.addActionListener(this);
		_isbn_but.addActionListener(this);
		_od_add.addActionListener(this);
		_od_remove.addActionListener(this);
		_title_txt.addKeyListener(this);
		_isbn_txt.addKeyListener(this);
		_quantity_txt.addKeyListener(this);
		_discount_txt.addKeyListener(this);
		
		_store_txt.addFocusListener(this);
		_orderdate_dtp.addFocusListener(this);
		_title_txt.addFocusListener(this);
		_isbn_txt.addFocusListener(this);
		_quantity_txt.addFocusListener(this);
		_discount_txt.addFocusListener(this);
		

		// Copies the single selected row into the edit fields, so pressing Add/Change with the
		// same title and ISBN overwrites that row. Adjusting events are skipped so this runs once
		// per final selection, and Remove is enabled only while exactly one row is selected.
		_orderDetails_tab.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
					return;
				
				int selRows = _orderDetails_tab.getSelectedRowCount();
				_od_remove.setEnabled(selRows==1);
				if (selRows==1)
				{
					int vrow = _orderDetails_tab.getSelectedRow();
					_title_txt.setText(""+_orderDetails_tab.getValueAt(vrow, OD_TAB_POS_TITLE));
					_isbn_txt.setText(""+_orderDetails_tab.getValueAt(vrow, OD_TAB_POS_ISBN));
					_quantity_txt.setText(""+_orderDetails_tab.getValueAt(vrow, OD_TAB_POS_QUANTITY));
					_discount_txt.setText(""+_orderDetails_tab.getValueAt(vrow, OD_TAB_POS_DISCOUNT));
					validateContent();
				}
			}
		});

		return panel;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The checks are separate ifs, not else-ifs, and validateContent runs after any source. A
		// JTextField fires an ActionEvent on Enter, so Enter in the store, title or ISBN field
		// opens the same pick list as its "..." button.
		Object source = e.getSource();

		if (_store_txt.equals(source) || _store_but.equals(source))
		{
			showStorePickTable();
		}
		if (_title_txt.equals(source) || _title_but.equals(source))
		{
			showTitlePickTable();
		}
		if (_isbn_txt.equals(source) || _isbn_but.equals(source))
		{
			showTitlePickTable();
		}
		
		if (_od_add.equals(source))
		{
			addOrChangeOrderDetails();
		}

		if (_od_remove.equals(source))
		{
			// The selected index is a view index; it is converted because sorting can reorder the
			// view relative to the model.
			int vrow = _orderDetails_tab.getSelectedRow();
			if (vrow != -1)
			{
				int mrow =_orderDetails_tab.convertRowIndexToModel(vrow);
				_orderDetails_mod.removeRow(mrow);
			}
		}

		this.validateContent();
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	}
	/**
	 * Revalidating on every released key keeps the Add/Change button and problem text in step with
	 * typing.
	 */
	@Override
	public void keyReleased(KeyEvent e)
	{
		validateContent();
	}
	@Override
	public void keyPressed(KeyEvent e)
	{
	}


	@Override
	public void focusLost(FocusEvent e)
	{
		// Leaving any registered field revalidates, which also catches values that were pasted or
		// picked rather than typed.
		validateContent();
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		Object source = e.getSource();
		// The date picker also sends focus events here but is not in this list, which keeps the
		// JTextField cast below valid. Selecting all text lets new typing replace the old value.
		if (   _store_txt.equals(source)
			|| _title_txt.equals(source)
			|| _isbn_txt.equals(source)
			|| _quantity_txt.equals(source)
			|| _discount_txt.equals(source)

			|| _store_txt.equals(source)
			)
		{
			JTextField field = (JTextField)e.getSource();
			field.selectAll();
		}
	}
	
	/**
	 * Calls the store lookup with the typed text as a filter. If exactly one row comes back it is
	 * taken without showing the list; otherwise the list is shown and its value is used only when
	 * OK was pressed. Focus then moves on to the title field.
	 */
	private void showStorePickTable()
	{
		String store = _store_txt.getText();
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_stores_lookup(?,?)}");
		stmnt.addParam(SqlStatementParam.createInParam("store_name", java.sql.Types.VARCHAR, store));
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		SqlPickList pickList = new SqlPickList(this,getConnectionProvider(), 
				stmnt, "order-StoreName");
		
		boolean setValues = false;
		if (pickList.getRowCount()==1)
		{
			setValues = true;
		}
		else
		{
			pickList.setVisible(true);
			if (pickList.wasOkPressed())
			{
				setValues = true;
			}
		}
			
		if (setValues)
		{
			_store_txt.setText(pickList.getSelectedValuesAsString("store_name"));
			_title_txt.requestFocus();
		}
	}

	/**
	 * Works like showStorePickTable but filters on both title and ISBN, fills both fields from the
	 * chosen row and moves focus to quantity.
	 */
	private void showTitlePickTable()
	{
		String title = _title_txt.getText();
		String isbn  = _isbn_txt.getText();
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call ${PKG:titles_pkg}get_titles_lookup(?,?,?)}");
		stmnt.addParam(SqlStatementParam.createInParam("title",java.sql.Types.VARCHAR,  title));
		stmnt.addParam(SqlStatementParam.createInParam("isbn", java.sql.Types.VARCHAR,  isbn));
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		SqlPickList pickList = new SqlPickList(this,getConnectionProvider(), 
				stmnt, "orderDetailes-TitlesIsbn");
		
		boolean setValues = false;
		if (pickList.getRowCount()==1)
		{
			setValues = true;
		}
		else
		{
			pickList.setVisible(true);
			if (pickList.wasOkPressed())
			{
				setValues = true;
			}
		}
			
		if (setValues)
		{
			_title_txt.setText(pickList.getSelectedValuesAsString("title"));
			_isbn_txt.setText(pickList.getSelectedValuesAsString("isbn"));
			_quantity_txt.requestFocus();
		}
	}


	/**
	 * Resets the edit fields for the next line: quantity 1, discount 0, empty title and ISBN
	 * without duplicate marking.
	 */
	private void setDefaultOrderDetails()
	{
		_title_txt.setText("");
		_isbn_txt.setText("");
		_quantity_txt.setText("1");
		_discount_txt.setText("0");
		_title_txt.setBackground(DEFAULT_BG_COLOR);
		_isbn_txt.setBackground(DEFAULT_BG_COLOR);
	}

	/**
	 * Parsing here depends on validateContent having disabled Add/Change whenever quantity or
	 * discount does not parse. The database check runs first; with no warning the row is added or
	 * updated, columns are resized and the fields are reset. With a warning nothing is stored, and
	 * actionPerformed's following validateContent call displays the warning.
	 */
	private void addOrChangeOrderDetails()
	{
		String title = _title_txt.getText();
		String isbn  = _isbn_txt.getText();
		Integer quantity = new Integer(_quantity_txt.getText());
		BigDecimal discount = new BigDecimal(_discount_txt.getText());
		
		_od_validateWarn = validateOrderDetails(title, isbn, quantity, discount);
		if (StringUtil.isNullOrBlank(_od_validateWarn))
		{
			_orderDetails_mod.addOrChangeRecord(title, isbn, quantity, discount);
			_orderDetails_tab.packAll();
			setDefaultOrderDetails();
			_title_txt.requestFocus();
		}
	}
	

	/**
	 * The local problem text decides the button state. A pending database warning then overrides
	 * it and is cleared at once, so it lasts until the next event. For example, after a rejected
	 * Add the warning shows, and the next key release replaces it with the local state.
	 */
	@Override
	public void validateContent()
	{
		super.validateContent();
		
		String problem = getOrderDetailsProblemText();
		if (problem==null)
		{
			_od_add.setEnabled(true);
			_od_problemDesc.setText("");
		}
		else
		{
			_od_add.setEnabled(false);
			_od_problemDesc.setText(problem);
		}

		if (StringUtil.hasValue(_od_validateWarn))
		{
			_od_add.setEnabled(false);
			_od_problemDesc.setText(_od_validateWarn);
			_od_validateWarn = null; // disable in next run :)
		}
	}

	/**
	 * Also marks the title or ISBN field orange when that value already appears in the table. Both
	 * matching one row means Add/Change will update that row. Checks then run in order and return
	 * the first failure: empty title, quantity not an Integer, discount not a BigDecimal. An empty
	 * quantity throws NumberFormatException and so reports the quantity message. ISBN is not
	 * required here.
	 */
	public String getOrderDetailsProblemText()
	{
		_title_txt.setBackground(DEFAULT_BG_COLOR);
		if (_orderDetails_mod.existsTitle(_title_txt.getText()))
		{
			_title_txt.setBackground(Color.ORANGE);
		}

		_isbn_txt.setBackground(DEFAULT_BG_COLOR);
		if (_orderDetails_mod.existsIsbn(_isbn_txt.getText()))
		{
			_isbn_txt.setBackground(Color.ORANGE);
		}
		
		if (_title_txt.getText().trim().length()==0)
			return "Title Name must be given";

		// Check that we have a 'number' in QUANTITY
		try 
		{
			Integer value = new Integer(_quantity_txt.getText());
		}
		catch (NumberFormatException nfe) 
		{
			return "Quantity must be a Integer";
		}
		
		// Check that we have a 'number' in DISCOUNT
		try 
		{
			BigDecimal value = new BigDecimal(_discount_txt.getText());
		}
		catch (NumberFormatException nfe) 
		{
			return "Discount must be a Number";
		}
		
		return null;
	}
	
	@Override
	public String getProblemText()
	{
		// Only insert requires a store and at least one detail row; update and delete always pass
		// this check.
		if (this.isInsert())
		{
			if (_store_txt.getText().trim().length()==0)
				return "Select a Store Name";

			if (_orderDetails_tab.getRowCount()==0)
				return "No order details has yet been added";
		}

		return null;
	}

	@Override
	public void setFields(GTable table, int vrow)
	{
		// Reads the header values from the given view row of the caller's table by column name.
		_order_id      = table.getValueAsInteger(vrow, "order_id", false);
		_order_id_txt.setText(""+_order_id);
		_store_txt.setText(table.getValueAsString(vrow, "store_name", false));
		_orderdate_dtp.setDate(table.getValueAsTimestamp(vrow, "order_date", false));
		
		// The single order id is passed as text to a parameter that takes a list of ids.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_order_details(?,?)}");
		stmnt.addParam(SqlStatementParam.createInParam("order_id_list", java.sql.Types.VARCHAR, ""+_order_id));
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		
		ResultSet rs = null;
		try
		{
			rs = stmnt.executeQuery(getConnectionProvider());
			int rowc = 0;
			// Result columns are read by position: 2 quantity, 3 discount, 4 title, 5 ISBN. Going
			// through addOrChangeRecord merges result rows with the same title and ISBN into one.
			// getInt yields 0 for an SQL NULL quantity.
			while (rs.next())
			{
				rowc++;
				String title = rs.getString(4);
				String isbn  = rs.getString(5);
				Integer quantity   = rs.getInt(2);
				BigDecimal discount = rs.getBigDecimal(3);

				_orderDetails_mod.addOrChangeRecord(title, isbn, quantity, discount);
			}
			SqlTraceWindow.getInstance().addRowcount(rowc);

			SqlStatement.putWarningMessages(getConnectionProvider(), null, rs);
			_orderDetails_tab.packAll();
		}
		catch (SQLException e)
		{
			SqlStatement.showErrorMessage(e, stmnt, this, "Getting Order Information for Order ID '"+_order_id+"' <b>failed.</b>");
		}
		finally
		{
			// Failures while closing are ignored so they cannot hide the result of the load.
			try { if (rs != null) rs.close(); }
			catch (SQLException ignore) {}
		}
	}

	public String getStoreName()
	{
		return getStringValue(_store_txt);
	}
	
	public Timestamp getOrderDate()
	{
		// Converts the picker's Date to a Timestamp, or null when the picker has been cleared.
		return _orderdate_dtp.getDate() == null ? null : new Timestamp(_orderdate_dtp.getDate().getTime());
	}


	/**
	 * When the provider connects with autocommit on, it is switched off so the order and all its
	 * details commit or roll back together. The finally block switches it back on. insert_order
	 * returns the new id in an out parameter, and every detail row uses that id. errAt names the
	 * failing step in the error dialog, for example "insert_order_detail:row=3" when the third row
	 * fails. Only the ISBN is sent per row; the title column is not written.
	 */
	@Override
	public boolean doInsert()
	{
		SqlStatement stmnt = null;
		Connection   conn  = null;
		
		String errAt = "start";
		try 
		{
			conn = getConnection();
			if (getConnectionProvider().isAutoCommitEnabledAtConnect())
			{
				DbUtils.setAutoCommit(conn, null, getOwner(), false, "Add Order Dialog");
			}

			// ---------------------------------
			// ORDERS
			errAt = "insert_order";
			stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call insert_order(?, ?, ?)}");
			stmnt.addParam(SqlStatementParam.createInParam("store_name",   java.sql.Types.VARCHAR, getStoreName()));
			stmnt.addParam(SqlStatementParam.createInParam("order_date",   java.sql.Types.TIMESTAMP, getOrderDate()));
			stmnt.addParam(SqlStatementParam.createOutParam("order_id",   java.sql.Types.INTEGER));
			stmnt.executeWithGuiProgress(getConnectionProvider(), getOwner());
			Integer orderId = (Integer)stmnt.getParameterValue("order_id");
			
			// ---------------------------------
			// ORDER_DETAILS
			for (int r=0; r < _orderDetails_mod.getRowCount(); r++)
			{
				String  isbn     = (String)_orderDetails_mod.getValueAt(r, OD_TAB_POS_ISBN);
				Integer quantity = (Integer)_orderDetails_mod.getValueAt(r, OD_TAB_POS_QUANTITY);
				BigDecimal discount = (BigDecimal)_orderDetails_mod.getValueAt(r, OD_TAB_POS_DISCOUNT);
				
				errAt = "insert_order_detail:row="+(r+1);
				stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call insert_order_detail(?, ?, ?, ?)}");
				stmnt.addParam(SqlStatementParam.createInParam("order_id", java.sql.Types.INTEGER, orderId));
				stmnt.addParam(SqlStatementParam.createInParam("isbn",     java.sql.Types.VARCHAR,   isbn));
				stmnt.addParam(SqlStatementParam.createInParam("quantity", java.sql.Types.INTEGER,   quantity));
				stmnt.addParam(SqlStatementParam.createInParam("discount", java.sql.Types.NUMERIC,   discount));
				stmnt.executeWithGuiProgress(getConnectionProvider(), getOwner());
			}
			
			// ---------------------------------
			// All Statements worked... *commit*
			conn.commit();
			return true;
		}
		catch (Throwable ex)
		{
			// Any Throwable, not only SQLException, leads to a rollback and a false result, so a
			// partly written order is not kept.
			SqlStatement.showErrorMessage(ex, stmnt, _owner, "Add Order information (at: "+errAt+") <b>failed.</b>");
			if (conn != null)
			{
				try { conn.rollback(); }
				catch (SQLException ex2) 
				{
					SqlStatement.showErrorMessage(ex2, stmnt, _owner, "Error when rolling back the executed statements");
				}
			}

			return false;
		}
		finally
		{
			if (conn != null)
			{
				if (getConnectionProvider().isAutoCommitEnabledAtConnect())
				{
					DbUtils.setAutoCommit(conn, null, getOwner(), true, "Add or Change Title Dialog");
				}
			}
		}
	}

	/**
	 * Replaces the details as a whole: every stored detail of _order_id is deleted, then each
	 * model row is inserted again, all in one transaction under the same autocommit handling as
	 * doInsert. A row removed in the dialog therefore disappears from the database at commit.
	 */
	@Override
	public boolean doUpdate()
	{
		SqlStatement stmnt = null;
		Connection   conn  = null;
		
		String errAt = "start";
		try 
		{
			conn = getConnection();
			if (getConnectionProvider().isAutoCommitEnabledAtConnect())
			{
				DbUtils.setAutoCommit(conn, null, getOwner(), false, "Change Order Dialog");
			}

			// ---------------------------------
			// ORDER DETAILS: Delete
			errAt = "delete_order_details";
			stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call delete_order_details(?)}");
			stmnt.addParam(SqlStatementParam.createInParam("order_id", java.sql.Types.INTEGER, _order_id));
			stmnt.executeWithGuiProgress(getConnectionProvider(), getOwner());
			
			// ---------------------------------
			// ORDER_DETAILS: Insert
			for (int r=0; r < _orderDetails_mod.getRowCount(); r++)
			{
				String  isbn     = (String)_orderDetails_mod.getValueAt(r, OD_TAB_POS_ISBN);
				Integer quantity = (Integer)_orderDetails_mod.getValueAt(r, OD_TAB_POS_QUANTITY);
				BigDecimal discount = (BigDecimal)_orderDetails_mod.getValueAt(r, OD_TAB_POS_DISCOUNT);
				
				errAt = "insert_order_detail:row="+(r+1);
				stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call insert_order_detail(?, ?, ?, ?)}");
				stmnt.addParam(SqlStatementParam.createInParam("order_id", java.sql.Types.INTEGER, _order_id));
				stmnt.addParam(SqlStatementParam.createInParam("isbn",     java.sql.Types.VARCHAR,   isbn));
				stmnt.addParam(SqlStatementParam.createInParam("quantity", java.sql.Types.INTEGER,   quantity));
				stmnt.addParam(SqlStatementParam.createInParam("discount", java.sql.Types.NUMERIC,   discount));
				stmnt.executeWithGuiProgress(getConnectionProvider(), getOwner());
			}
			
			// ---------------------------------
			// All Statements worked... *commit*
			conn.commit();
			return true;
		}
		catch (Throwable ex)
		{
			SqlStatement.showErrorMessage(ex, stmnt, _owner, "Add Order information (at: "+errAt+") <b>failed.</b>");
			if (conn != null)
			{
				try { conn.rollback(); }
				catch (SQLException ex2) 
				{
					SqlStatement.showErrorMessage(ex2, stmnt, _owner, "Error when rolling back the executed statements");
				}
			}

			return false;
		}
		finally
		{
			if (conn != null)
			{
				if (getConnectionProvider().isAutoCommitEnabledAtConnect())
				{
					DbUtils.setAutoCommit(conn, null, getOwner(), true, "Add or Change Title Dialog");
				}
			}
		}
	}

	@Override
	public boolean doDelete()
	{
		// A single procedure call with no transaction handling here; the result of execute is
		// returned as-is.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call delete_order(?)}");
		stmnt.addParam(SqlStatementParam.createInParam("order_id", java.sql.Types.INTEGER, _order_id));
		return stmnt.execute(getConnectionProvider(), _owner, "Deleting Order information <b>failed.</b>");
	}
	
	/**
	 * 
	 * @param title
	 * @param isbn
	 * @param quantity
	 * @param discount
	 * 
	 * @return null if OK, else it will return a "warning string" to be displayed
	 */
	private String validateOrderDetails(String title, String isbn, Integer quantity, BigDecimal discount) 
	{
		// The out parameter warning_txt carries the database's verdict. A blank value is turned
		// into null so callers test only one case.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call validate_order_detail(?, ?, ?, ?, ?)}");
		stmnt.addParam(SqlStatementParam.createInParam("title",    java.sql.Types.VARCHAR,   title));
		stmnt.addParam(SqlStatementParam.createInParam("isbn",     java.sql.Types.VARCHAR,   isbn));
		stmnt.addParam(SqlStatementParam.createInParam("quantity", java.sql.Types.INTEGER,   quantity));
		stmnt.addParam(SqlStatementParam.createInParam("discount", java.sql.Types.NUMERIC,   discount));
			
		stmnt.addParam(SqlStatementParam.createOutParam("warning_txt", java.sql.Types.VARCHAR));
		stmnt.execute(getConnectionProvider(), _owner, "Validating Order Detail information <b>failed.</b>");
		
		String warning = (String)stmnt.getParameterValue("warning_txt");
		if (StringUtil.isNullOrBlank(warning))
		{
			warning = null;
		}
		
		return warning;
	}
	
	/**
	 * Header order must match the OD_TAB_POS constants below, which index both rows and columns.
	 */
	private static final String[] OD_TAB_HEADER = new String[] {
		/*0*/ "Title",
		/*1*/ "ISBN",
		/*2*/ "Quantity",
		/*3*/ "Discount"
	};
	private static final int OD_TAB_POS_TITLE    = 0;
	private static final int OD_TAB_POS_ISBN     = 1;
	private static final int OD_TAB_POS_QUANTITY = 2;
	private static final int OD_TAB_POS_DISCOUNT = 3;
	
	/**
	 * Sortable, single-selection table. The Delete key is bound to clicking Remove, so keyboard
	 * removal follows the same path, including the view-to-model conversion and revalidation.
	 */
	private class OrderDetailsTable extends JXTable
	{
		private static final long serialVersionUID = 1L;
		
		OrderDetailsTable(OrderDetailsModel model)
		{
			if (model != null)
				setModel(model);

			setShowGrid(false);
			setSortable(true); // allow user to do sorting (with mouse click)

			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setAutoResizeMode(AUTO_RESIZE_OFF);
			packAll();

			// Add "column control"
			setColumnControlVisible(true);
			
			// Only a fallback size; createPanel gives the enclosing scroll pane its own preferred
			// size.
			setPreferredScrollableViewportSize(new Dimension(400, 100));
			
			getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DELETE_CURRENT_ROW");
			getActionMap().put("DELETE_CURRENT_ROW", new AbstractAction("DELETE_CURRENT_ROW")
			{
				private static final long serialVersionUID = 1L;
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					_od_remove.doClick();
				}
			});
		}
	}

	// Implement a model
	////////////////////////////////////////////////////////////////
	private class OrderDetailsModel extends DefaultTableModel
	{
		static final long serialVersionUID = 1L;

		OrderDetailsModel()
		{
			setColumnIdentifiers(OD_TAB_HEADER);
		}
		
		/**
		 * Upsert on the title and ISBN pair. With a row ("A","1",2,0), adding ("A","1",5,0)
		 * changes its quantity to 5, while ("A","2",1,0) appends a new row. The Vector is sized
		 * before set() because set needs existing indexes.
		 */
		public void addOrChangeRecord(String title, String isbn, Integer quantity, BigDecimal discount)
		{
			int pkRow = getRowForPk(title, isbn);
			if (pkRow >= 0)
			{
				setValueAt(title, pkRow, OD_TAB_POS_TITLE);
				setValueAt(isbn, pkRow, OD_TAB_POS_ISBN);
				setValueAt(quantity, pkRow, OD_TAB_POS_QUANTITY);
				setValueAt(discount, pkRow, OD_TAB_POS_DISCOUNT);
				
			}
			else
			{
				Vector<Object> row =  new Vector<Object>(OD_TAB_HEADER.length);
				row.setSize(OD_TAB_HEADER.length);
				
				row.set(OD_TAB_POS_TITLE,    title);
				row.set(OD_TAB_POS_ISBN,     isbn);
				row.set(OD_TAB_POS_QUANTITY, quantity);
				row.set(OD_TAB_POS_DISCOUNT, discount);
				addRow(row);
			}
		}
		
		/**
		 * Compares with the cell value turned into text, so a null cell matches only the text
		 * "null". The argument must not be null.
		 */
		public boolean existsTitle(String title)
		{
			for (int r=0; r < getRowCount(); r++)
			{
				String r_title = "" + getValueAt(r, OD_TAB_POS_TITLE);
				
				if (title.equals(r_title))
				{
					return true;
				}

			}
			return false;
		}

		public boolean existsIsbn(String isbn)
		{
			for (int r=0; r < getRowCount(); r++)
			{
				String r_isbn = "" + getValueAt(r, OD_TAB_POS_ISBN);
				
				if (isbn.equals(r_isbn))
				{
					return true;
				}

			}
			return false;
		}

		/**
		 * Linear scan returning the first model row whose title and ISBN both equal the arguments,
		 * or -1 when none does. Arguments must not be null.
		 */
		public int getRowForPk(String title, String isbn)
		{
			for (int r=0; r < getRowCount(); r++)
			{
				String r_title = "" + getValueAt(r, OD_TAB_POS_TITLE);
				String r_isbn  = "" + getValueAt(r, OD_TAB_POS_ISBN);
				
				if (title.equals(r_title) && isbn.equals(r_isbn))
				{
					return r;
				}

			}
			return -1;
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// Declaring Number for quantity and discount makes JTable use its right-aligned number
			// renderer for them.
			if (column == OD_TAB_POS_TITLE)    return String.class;
			if (column == OD_TAB_POS_ISBN)     return String.class;
			if (column == OD_TAB_POS_QUANTITY) return Number.class;
			if (column == OD_TAB_POS_DISCOUNT) return Number.class;
			return Object.class;
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			// Cells are read-only; edits go through the fields below the table and Add/Change.
			return false;
		}
	}

}
