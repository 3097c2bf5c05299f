package com.sap.dbmtk.demo.ui;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * "Waiting for the server" dialog. It is shown only when the SQL takes longer than a grace time,
 * and closes itself when the SwingWorker that runs the SQL is done.
 */
public class SqlProgressDialog
extends JDialog
implements PropertyChangeListener
{
	private static final long serialVersionUID = 1L;
	private static Logger _logger = Logger.getLogger(SqlProgressDialog.class);

	private JLabel     _state_lbl = new JLabel("Executing SQL Statement.");
	private JTextArea  _sql_txt   = new JTextArea(8, 60);
	private SwingWorker<?, ?> _worker = null;

	/**
	 * @param owner   the window the dialog is shown over
	 * @param conn    the connection the SQL runs on, its URL is shown in the title
	 * @param sqlText the SQL and its parameters
	 */
	public SqlProgressDialog(Window owner, Connection conn, String sqlText)
	{
		// The dialog is application modal, so setVisible(true) in waitForExec() returns only when
		// the dialog is hidden again.
		super(owner, "Waiting for the server", ModalityType.APPLICATION_MODAL);

		try
		{
			// If the URL can't be read, the plain title set above is kept.
			setTitle("Waiting for the server: " + conn.getMetaData().getURL());
		}
		catch (SQLException e)
		{
			_logger.debug("Could not get the URL of the connection. Caught: " + e);
		}

		_sql_txt.setText(sqlText);
		_sql_txt.setEditable(false);

		setLayout(new MigLayout());
		add(_state_lbl, "growx, pushx, wrap");
		add(new JScrollPane(_sql_txt), "grow, push");
		setMinimumSize(new Dimension(300, 150));
		pack();
		setLocationRelativeTo(owner);

		// The worker may end between the wait and the dialog being shown
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent e)
			{
				// If DONE came before the dialog was shown, that setVisible(false) did nothing,
				// and the modal setVisible(true) would never return. For any of this to work, the
				// caller must add this dialog as a PropertyChangeListener of the worker.
				if (_worker != null && _worker.isDone())
					setVisible(false);
			}
		});
	}

	/**
	 * Wait for the worker to finish; show this (modal) dialog when that takes longer than the grace
	 * time
	 * @param worker      the SwingWorker that executes the SQL, this dialog listens to its state
	 * @param graceTimeMs milliseconds to wait before the dialog is shown
	 */
	public void waitForExec(SwingWorker<?, ?> worker, int graceTimeMs)
	{
		// This is set before the wait so that windowOpened() can see the worker.
		_worker = worker;
		try
		{
			// If the worker finishes within the grace time, the dialog is never shown. The result
			// and any failure are left for the caller to read.
			worker.get(graceTimeMs, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException e)
		{
			// This blocks until propertyChange() or windowOpened() hides the dialog.
			setVisible(true);
		}
		catch (Exception e)
		{
			// The worker's exception is picked up by the caller, through worker.get()
		}
		// Disposed on every path, so each wait needs a new dialog.
		dispose();
	}

	/**
	 * Show the SQL that is being executed
	 * @param batchNumber not used, the SQL is sent as one batch
	 * @param batchCount  not used
	 */
	public void setCurrentSqlText(final String sql, int batchNumber, int batchCount)
	{
		// This is called from the worker thread, and Swing components may only be changed on the
		// EDT.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				_sql_txt.setText(sql);
				_state_lbl.setText("Executing SQL Statement.");
			}
		});
	}

	/** Show what is going on */
	public void setState(final String state)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				_state_lbl.setText(state);
			}
		});
	}

	/** Close the dialog when the worker is done */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
			setVisible(false);
	}
}
