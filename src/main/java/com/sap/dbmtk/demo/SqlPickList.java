package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.ClickListener;
import com.sap.dbmtk.demo.ui.GTable;
import com.sap.dbmtk.demo.utils.StringUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that lists the rows of a SQL statement, for the user to pick from. The statement
 * is executed when the dialog is built.
 */
public class SqlPickList
extends JDialog
implements ActionListener
{
	/**
	 * The table model comes from the statement, so the columns are whatever the first ResultSet
	 * returns.
	 */
	private static final long serialVersionUID = 1L;

	private GTable  _table        = new GTable();
	private JButton _ok_but       = new JButton("OK");
	private JButton _cancel_but   = new JButton("Cancel");
	private boolean _okWasPressed = false;

	/**
	 * @param owner        the window the list is shown over
	 * @param connProvider where the statement is executed
	 * @param stmnt        a statement whose first ResultSet is listed
	 * @param name         name of the list, shown in the title
	 */
	public SqlPickList(Window owner, ConnectionProvider connProvider, SqlStatement stmnt, String name)
	{
		super(owner, "Pick a row: " + name, ModalityType.APPLICATION_MODAL);

		_table.setName(name);
		_table.setEditable(false);
		_table.setColumnControlVisible(true);
		// The statement runs here in the constructor, before the dialog is shown. On failure, or
		// with no ResultSet, the table keeps the model it was built with. The text is the message
		// used when execution fails.
		if (stmnt.execute(connProvider, owner, "Getting the rows for '" + name + "' <b>failed.</b>") && stmnt.getResultSetCount() > 0)
		{
			// Only the first ResultSet is listed; any further ones are not shown.
			_table.setModel(stmnt.getResultSet(0));
			_table.packAll();
		}

		setLayout(new MigLayout());
		add(new JScrollPane(_table), "grow, push, wrap");
		add(_ok_but,                 "split, tag ok");
		add(_cancel_but,             "tag cancel");

		_ok_but    .addActionListener(this);
		_cancel_but.addActionListener(this);
		_table.addMouseListener(new ClickListener()
		{
			@Override
			public void doubleClick(MouseEvent e)
			{
				// A double-click acts as OK and goes through actionPerformed like a button press.
				_ok_but.doClick();
			}
		});

		pack();
		setLocationRelativeTo(owner);
	}

	/** Both buttons close the dialog */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		_okWasPressed = _ok_but.equals(e.getSource());
		// The dialog is hidden, not disposed, so the selection and wasOkPressed() can still be
		// read.
		setVisible(false);
	}

	/** @return number of rows fetched */
	public int getRowCount()
	{
		return _table.getModel().getRowCount();
	}

	/** @return true if the dialog was closed with OK or a double-click */
	public boolean wasOkPressed()
	{
		return _okWasPressed;
	}

	/**
	 * @return the column's value of the selected row, or of the only row; the values of several
	 *         selected rows are joined with ", "; null when no row is selected
	 */
	public String getSelectedValuesAsString(String colName)
	{
		int[] vrows = _table.getSelectedRows();
		// When nothing is selected and the list holds exactly one row, that row is taken, so a
		// single-row list needs no click.
		if (vrows.length == 0 && getRowCount() == 1)
			vrows = new int[] {0};
		if (vrows.length == 0)
			return null;

		String[] values = new String[vrows.length];
		for (int i=0; i<vrows.length; i++)
			values[i] = _table.getValueAsString(vrows[i], colName, false);
		// Several rows give one string; for example, picking two rows gives both values joined.
		return StringUtil.toCommaStr(values);
	}
}
