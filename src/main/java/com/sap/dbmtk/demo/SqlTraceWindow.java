package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.utils.SwingUtils;
import com.sap.dbmtk.demo.utils.TimeUtils;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * One window that collects SQL text, bind values, exceptions, row counts and timings as a running
 * log.
 */
public class SqlTraceWindow 
extends JFrame
{
	private static final long serialVersionUID = 1L;

	/**
	 * open() and the Close button act on this field, not on the window they are called on. A
	 * window built with new must be passed to setInstance, or obtained through getInstance, before
	 * those work.
	 */
	private static SqlTraceWindow _instance = null;

	
	// Components
	private RSyntaxTextArea _log_txt         = new RSyntaxTextArea(50, 100);
	private RTextScrollPane _log_sp          = new RTextScrollPane(_log_txt);
	private JCheckBox       _moveToEnd_chk   = new JCheckBox("Move To End", true);
	private JButton         _close_but       = new JButton("Close");

	/**
	 * Printed in every SQL header until setDatabaseProductName is called.
	 */
	private String _dbmsProductName = "UNKNWON";
	private long   _execStartTime = 0;
	private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

	
	/*----------------------------------------
	 * CONSTRUCTOR
	 *----------------------------------------*/
	public SqlTraceWindow()
	{
		init();
		pack();
	}
	
	private void init()
	{
		/*---------------------------
		 * SET DEFAULT ICON
		 *---------------------------- */
		ImageIcon icon16 = SwingUtils.readImageIcon(DemoApp.class, "images/sql_16.png");
		ImageIcon icon32 = SwingUtils.readImageIcon(DemoApp.class, "images/sql_32.png");
		java.util.List<Image> iconList = new ArrayList<Image>();
		// Icons that cannot be read are skipped instead of added as null.
		if (icon16 != null)	iconList.add(icon16.getImage());
		if (icon32 != null)	iconList.add(icon32.getImage());
		setIconImages(iconList);
		
		_log_txt.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
		
		
		setLayout(new MigLayout("insets 0 0 0 0"));  // insets Top Left Bottom Right

		add(_log_sp,        "grow, push, wrap 20");
		add(_moveToEnd_chk, "split");
		add(_close_but,     "tag ok, wrap");

		/*---------------------------
		 * ACTION
		 *---------------------------- */
		_close_but.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Hides instead of disposing, so the log is still there when the window is opened
				// again.
				_instance.setVisible(false);
			}
		});
	}
	
	
	
	/*----------------------------------------
	 * PUBLIC METHODS
	 *----------------------------------------*/
	/** open the window */
	public void open()
	{
		_instance.setVisible(true);
	}
	
	/** get the singleton instance, created on first call */
	public static SqlTraceWindow getInstance()
	{
		if (_instance == null)
			_instance = new SqlTraceWindow();
		
		return _instance;
	}
	/** 
	 * Check if the instance is created 
	 */
	public static boolean hasInstance()
	{
		if (_instance != null)
			return true;
		return false;
	}
	
	/**
	 * Set the singleton instance
	 * @param inst
	 */
	public static void setInstance(SqlTraceWindow inst)
	{
		_instance = inst;
	}

	
	
	public void setDatabaseProductName(String dbmsProductName)
	{
		_dbmsProductName = dbmsProductName;
	}
	
	/** 
	 * Add SQL statement to the output
	 * @param sql  SQL statement
	 */
	public void addSql(String sql)
	{
		StringBuilder sb = new StringBuilder();

		String timeNow = _sdf.format( new Date(System.currentTimeMillis()) );
		
		sb.append("\n");
		sb.append("\n");
		sb.append("/*========================================================================================*\n");
		sb.append(" * Time: ").append(timeNow).append("\n");
		sb.append(" * DBMS: ").append(_dbmsProductName).append("\n");
		sb.append(" *========================================================================================*/\n");
		sb.append(sql);
		// sql must not be null. The trailing newline makes the next entry start on its own line.
		if ( ! sql.endsWith("\n") )
			sb.append("\n");
		
		append(sb.toString());
	}
	
	/**
	 * Add an Exception to the output
	 * @param ex  The exception
	 */
	public void addException(Throwable ex)
	{
		StringBuilder sb = new StringBuilder();
		
		// A null exception is printed as "null". For an SQLException, the decoded messages are
		// shown below the exception text.
		String msg = ex + "";
		if (ex instanceof SQLException)
			msg = SqlStatement.getSqlMessages( (SQLException) ex , null);

		sb.append("------------------------------------------------------\n");
		sb.append("-- Exception -----------------------------------------\n");
		sb.append("------------------------------------------------------\n");
		sb.append(ex);
		sb.append("Decoded message: \n").append(msg);
		sb.append("\n");
		
		append(sb.toString());
	}

	/**
	 * Add Number of rows affected<br>
	 * @param rowCount  number of rows affected.
	 */
	public void addRowcount(int rowCount)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("-- >>>>> ROWS Affected = ").append(rowCount).append(" <<<<< --\n");
		append(sb.toString());
	}

	/** 
	 * Print out bind values
	 * 
	 * @param p      The parameter number
	 * @param param  PreparedStatement bind variables 
	 */
	public void addParam(int p, SqlStatementParam param)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("-- ").append(p).append(": ").append(param).append("\n");
		append(sb.toString());
	}

	/** 
	 * Add info after doing a "prstm.execute()"<br>
	 * This should contain OUTPUT variables<br>
	 * 
	 * @param p      The parameter number
	 * @param param  PreparedStatement bind variables 
	 */
	public void addParamAfterExec(int p, SqlStatementParam param)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("-- OUTPUT VALUE: ").append(p).append(": ").append(param).append("\n");
		append(sb.toString());
	}

	/** 
	 * Output execution time<br>
	 * 
	 * @param execTime  execution time
	 * @param labelText label written after the time
	 */
	public void addExecTime(long execTime, String labelText)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("-- EXEC TIME: ").append(TimeUtils.msToTimeStr("%SS.%ms", execTime)).append("   label='").append(labelText).append("'.\n");
		append(sb.toString());
	}

	/**
	 * Use this if you want to:<br>
	 * startTimer()<br>
	 * do some work<br>
	 * reportTime("some label")<br>
	 */
	public void startTimer()
	{
		// Pairs with reportTime(). There is one start time per window, so nested timings overwrite
		// each other.
		_execStartTime = System.currentTimeMillis();
	}
	
	/**
	 * @return execTime since startTimer() was called
	 * @param labelText label written after the time
	 */
	public long reportTime(String labelText)
	{
		// If startTimer() was never called, the start is 0 and the result is milliseconds since
		// the epoch.
		long execTime = System.currentTimeMillis() - _execStartTime;

		addExecTime(execTime, labelText);
		
		return execTime;
	}
	
	/*----------------------------------------
	 * PRIVATE METHODS
	 *----------------------------------------*/
	
	private void append(String txt )
	{
		_log_txt.append(txt);
		
		// Putting the caret at the document end scrolls the view to the newest entry.
		if (_moveToEnd_chk.isSelected())
			_log_txt.setCaretPosition(_log_txt.getDocument().getLength());
	}

	
} // end: class
