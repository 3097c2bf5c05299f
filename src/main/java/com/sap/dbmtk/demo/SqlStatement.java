package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.ResultSetTableModel;
import com.sap.dbmtk.demo.ui.SqlProgressDialog;
import com.sap.dbmtk.demo.utils.Configuration;
import com.sap.dbmtk.demo.utils.DbUtils;
import com.sap.dbmtk.demo.utils.SwingUtils;
import com.sybase.jdbcx.EedInfo;

import java.awt.Window;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class SqlStatement 
{
	public enum Type
	{
		LANGUAGE, // Statement
		PREPARED, // PreparedStatement
		CALLABLE  // CallableStatement	
	}
	/** Internal Log4j logger instance */
	private static Logger  _logger = Logger.getLogger(SqlStatement.class);
	
	/** After what time should the "popup" window occur while executing a SQL Statement/Batch*/
	public static final String  PROPKEY_EXEC_WAITFOR_POPUP_GRACETIME = "SqlStatement.exec.waitfor.popup.gracetime"; 
	public static final int     DEFAULT_EXEC_WAITFOR_POPUP_GRACETIME = 1000; // 1 second

	/** Should we try to perform Package Variable substitution */
	public static final String  PROPKEY_USE_PKG_VARIABLES = "SqlStatement.usePkgVariables"; 
	public static final boolean DEFAULT_USE_PKG_VARIABLES = true;

	/** Used in constructor to assign for instances variable */
	public static boolean _staticUsePkgVariables = true; 
	public  static void setUsePkgVariables(boolean toVal)
	{
		_staticUsePkgVariables = toVal;
	}
	public  static boolean getUsePkgVariables()
	{
		return _staticUsePkgVariables;
	}

	/** Statement Type */
	private Type _type = null;

	/** The SQL text as defined, variables not yet substituted */
	private String _sql = null;
	
	/** what was real SQL being executed ... 
	 * if we had any variable substution...
	 */
	private String _sqlLastUsed = null;

	/** Null if not used, could also be a Array with 0 elements */
	private List <SqlStatementParam> _params = null; 

	private List <ResultSetTableModel> _rstmList = new ArrayList<>();
	
	private int _rowCount = 0;

	/** How many milliseconds should we wait before popup a waitfor dialog on the 
	 * {@link #execute(ConnectionProvider, Window, String)} method.<br>
	 * After we have executed the statement for so many milliseconds without completing the action
	 * A "WaitFor" popup window will be shown.
	 */
	private int _execWaitforPopupGracetimeInMs = Configuration.getCombinedConfiguration().getIntProperty(PROPKEY_EXEC_WAITFOR_POPUP_GRACETIME, DEFAULT_EXEC_WAITFOR_POPUP_GRACETIME);
	
	/** Should we try to perform Package Variable substitution */
	private boolean _usePkgVariables = Configuration.getCombinedConfiguration().getBooleanProperty(PROPKEY_USE_PKG_VARIABLES, _staticUsePkgVariables);
	
	public SqlStatement(Type type, String sql)
	{
		this(type, sql, null);
	}

	public SqlStatement(Type type, String sql, List <SqlStatementParam> params)
	{
		_type   = type;
		_sql    = sql;
		_params = params;
	}

	public Type getType()
	{
		return _type;
	}
	
	public String getSql()
	{
		return _sql;
	}
	
	/**
	 * Get SQL replacing any variables such as: '${PKG}'
	 * @param conn Connection used to substitute variables
	 * @return SQL replaced SQL string
	 */
	private String getSql(Connection conn)
	{
		String sql = sqlSubstitution(conn, _sql);
		_logger.debug("getSql(conn): fixedSql=|" + sql + "|.");

		_sqlLastUsed = sql;
		
		return sql;
	}
	
	/**
	 * Get the the last SQL statement used
	 * <p>
	 * That is the SQL, but all variables has been replaced: '${PKG}',
	 * <br> so if this is SAP (ASE/SQL Anywhere/Sybase IQ) the SQL will have: '__'
	 * <br> if this is (or Oracle) the SQL will have: '.'
	 * @return
	 */
	public String getSqlLastUsed()
	{
		return _sqlLastUsed;
	}
	
	/**
	 * Do variable substitution
	 * @param conn 
	 * @param inputSql
	 * @return string with any variables substituted. 
	 */
	private String sqlSubstitution(Connection conn, String inputSql)
	{
		String val = inputSql;

		_logger.debug("sqlSubstitution(): INPUT: inputSql='" + val + "'.");

		Pattern compiledRegex = Pattern.compile("\\$\\{.+\\}");
		
		// Loops until no "${...}" is left. Each pass substitutes the leftmost "${" up to its next
		// "}", so "${PKG:hr}${X}" takes two passes.
		while ( compiledRegex.matcher(val).find() )
		{
			String varVal = null;
			
			int varStart = val.indexOf("${");
			// The "}" is searched from varStart. If the regex matched a later "${...}" but this
			// one has no "}", indexOf returns -1 and substring throws.
			String varStr = val.substring( varStart+2, val.indexOf("}", varStart) ); 
			
			int firstColon = varStr.indexOf(':');
			String varName      = varStr;
			String varModifyer  = "";

			if (varStr.indexOf(':') >= 0)
			{
				varName     = varStr.substring(0, firstColon);
				varModifyer = varStr.substring(firstColon+1);
			}
			
			_logger.debug("sqlSubstitution(): varName='" + varName + "', varModifyer='" + varModifyer + "'.");

			
			if ("PKG".equals(varName))
			{
				// varModifyer is never null here. A bare "${PKG}" has an empty modifier and
				// becomes "." on Oracle and "__" elsewhere. With "${PKG:hr}" it becomes "hr." or
				// "hr__".
				varVal = "";
				if (varModifyer != null)
				{
					boolean isOracle = isOracle(conn);
					if (isOracle)
						varVal = varModifyer + ".";
					else
						varVal = varModifyer + "__";
				}

				// When substitution is disabled, the package prefix is dropped completely.
				// "${PKG:hr}emp" then becomes "emp" on every DBMS.
				if ( ! _usePkgVariables )
				{
					_logger.info("Found PACKAGE variable '${" + varStr + "}' but Package Variable substritution is DISABLED, so this will simply be removed.");
					varVal = "";
				}
			}
			else
			{
				// Unknown variables are removed from the SQL rather than left in, so the loop
				// always ends.
				_logger.warn("sqlSubstitution(): WARNING: Unknown variable '" + varName + "', simply removing it from the output.");
				varVal = "";
			}
	
			_logger.debug("sqlSubstitution(): Substituting varName '${" + varStr + "}' with value '" + varVal + "'.");			

			// replace() swaps every copy of this exact variable at once, so a variable repeated in
			// the SQL is handled in one pass.
			val = val.replace("${" + varStr + "}", varVal);
		}

		_logger.debug("sqlSubstitution(): AFTER: val='" + val + "'.");			

		return val;
	}

	public void addParam(SqlStatementParam val)
	{
		if (_params == null)
			 _params = new ArrayList<>();
		
		_params.add(val);
	}

	public List <SqlStatementParam> getParams()
	{
		if (_params == null)
			return Collections.emptyList();
		return _params;
	}
	
	public ResultSet executeQuery(ConnectionProvider connProvider)
	throws SQLException
	{
		Connection conn = connProvider.getConnection();
		
		String sql = getSql(conn);
		
		Statement         stmnt  = null;
		PreparedStatement pstmnt = null;
		CallableStatement cstmnt = null;

		if      ( Type.LANGUAGE.equals(getType()) ) { stmnt  = conn.createStatement();      }
		else if ( Type.PREPARED.equals(getType()) ) { pstmnt = conn.prepareStatement(sql);  }
		else if ( Type.CALLABLE.equals(getType()) ) { sql = fixSqlParams(getParams(), sql, isOracle(conn)); cstmnt = conn.prepareCall(sql); }
		
		// Set before the execution, so it holds for the ResultSet that the execution returns
		getFirstNotNull(stmnt, pstmnt, cstmnt).closeOnCompletion();
		try
		{
			SqlTraceWindow.getInstance().addSql(sql);
			SqlTraceWindow.getInstance().startTimer();

			setParameters(pstmnt, cstmnt);
		
			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			// EXECUTE
			ResultSet rs = null;
			if      ( Type.LANGUAGE.equals(getType()) ) { rs = stmnt .executeQuery(sql);  }
			else if ( Type.PREPARED.equals(getType()) ) { rs = pstmnt.executeQuery();     }
			else if ( Type.CALLABLE.equals(getType()) ) 
			{
				// On Oracle the result set comes back through an OUT cursor parameter, not from
				// executeQuery. rs stays null until the OUT loop below fills it from the first RS
				// parameter.
				if (isOracle(conn))
					cstmnt.execute();
				else
					rs = cstmnt.executeQuery();
			}
		
			// Check warnings from the execution
			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			// for Callable statement: get OUT parameters...
			int p = 0;
			// OUT values are read only after execution. The parameter index p is 1-based and follows
			// list order, as in setParameters. cstmnt is non-null only for CALLABLE. A PREPARED
			// statement that has output-flagged parameters would fail here.
			for (SqlStatementParam param : getParams())
			{
				p++;

				if (param.isOracleRsParam())
				{
					ResultSet rsParam = (ResultSet) cstmnt.getObject(p);
					// Only the first cursor parameter becomes the returned ResultSet. Any later cursor
					// parameter is stored only on its own param.
					if (rs == null)
						rs = rsParam;

					param.setOutputParamValue(rsParam);
					SqlTraceWindow.getInstance().addParamAfterExec(p, param);
				}
				else if (param.isOutput())
				{
					param.setOutputParamValue(cstmnt.getObject(p));
					SqlTraceWindow.getInstance().addParamAfterExec(p, param);
				}
			}

			// Check warnings from the execution (from ResultSet)
			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), rs);
		
			SqlTraceWindow.getInstance().reportTime("executeQuery() no ResultSet yet read");

			// The statement is not closed here, because closing it would also close the returned
			// ResultSet. It closes itself when the caller closes the ResultSet.
			return rs;
		}
		catch (SQLException e)
		{
			getFirstNotNull(stmnt, pstmnt, cstmnt).close();
			throw e;
		}
	}

	public int executeUpdate(ConnectionProvider connProvider)
	throws SQLException
	{
		Connection conn = connProvider.getConnection();
		
		String sql = getSql(conn);

		Statement         stmnt  = null;
		PreparedStatement pstmnt = null;
		CallableStatement cstmnt = null;

		if      ( Type.LANGUAGE.equals(getType()) ) { stmnt  = conn.createStatement();     }
		else if ( Type.PREPARED.equals(getType()) ) { pstmnt = conn.prepareStatement(sql); }
		else if ( Type.CALLABLE.equals(getType()) ) { sql = fixSqlParams(getParams(), sql, isOracle(conn)); cstmnt = conn.prepareCall(sql);     }

		boolean keepOpen = false;
		try
		{
			SqlTraceWindow.getInstance().addSql(sql);
			SqlTraceWindow.getInstance().startTimer();
		
			setParameters(pstmnt, cstmnt);

			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			// EXECUTE
			int rowc = -1;
			// rowc stays -1 only if the type is null.
			if      ( Type.LANGUAGE.equals(getType()) ) { rowc = stmnt .executeUpdate(sql);   }
			else if ( Type.PREPARED.equals(getType()) ) { rowc = pstmnt.executeUpdate();      }
			else if ( Type.CALLABLE.equals(getType()) ) { rowc = cstmnt.executeUpdate();      }

			// Check warnings from the execution
			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			SqlTraceWindow.getInstance().addRowcount(rowc);

			// for Callable statement: get OUT parameters...
			int p = 0;
			for (SqlStatementParam param : getParams())
			{
				p++;

				// Cursor parameters are kept as live ResultSets and not read. Their statement is then
				// left open, as closing it would close them.
				if ( param.isOracleRsParam() )
				{
					keepOpen = true;
					ResultSet rsParam = (ResultSet) cstmnt.getObject(p);

					param.setOutputParamValue(rsParam);
					SqlTraceWindow.getInstance().addParamAfterExec(p, param);
				}
				else if (param.isOutput())
				{
					param.setOutputParamValue(cstmnt.getObject(p));
					SqlTraceWindow.getInstance().addParamAfterExec(p, param);
				}
			}
		
			// Check warnings from the execution
			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			SqlTraceWindow.getInstance().reportTime("executeUpdate()");

			return rowc;
		}
		finally
		{
			if ( ! keepOpen )
				getFirstNotNull(stmnt, pstmnt, cstmnt).close();
		}
	}

	/**
	 * Execute the SQL Statement, if this takes longer than the configured grace time<br>
	 * we will show a dialog 
	 * @param connProvider
	 * @param owner
	 * @see #executeWithGuiProgress(ConnectionProvider, Window)
	 */
	public boolean execute(ConnectionProvider connProvider, Window owner, String shortMessageOnErrors)
	{
		// EXECUTE the SQL Statement
		try
		{
			executeWithGuiProgress(connProvider, owner);
			
			// With autocommit off at connect time, this method owns the transaction. It commits on
			// success and rolls back on SQLException.
			if ( ! connProvider.isAutoCommitEnabledAtConnect() )
			{
				connProvider.getConnection().commit();
			}

			// Check warnings after doing commit...
			putWarningMessages(connProvider, null, null);

			return true;
		} 
		catch (SQLException e)
		{
			if ( ! connProvider.isAutoCommitEnabledAtConnect() )
			{
				try { connProvider.getConnection().rollback(); } 
				catch (SQLException ex2) { e.setNextException(ex2); }
			}

			showErrorMessage(e, this, owner, shortMessageOnErrors);

			return false;
		}
	}

	/**
	 * Execute the SQL Statement in a background thread...<br>
	 * If the execution takes more than <code>_execWaitforPopupGracetimeInMs</code> we raise "waitFor" popup.<br>
	 * <pre>
	 * The logic looks like:
	 *   start thread
	 *   wait for <i>X</i> ms  (_execWaitforPopupGracetimeInMs) 
	 *   if execution DONE within that time, DONE 
	 *   else show pop-up, then DONE
	 * </pre>
	 * @param connProvider
	 * @param owner
	 * @throws SQLException
	 */
	public void executeWithGuiProgress(final ConnectionProvider connProvider, Window owner)
	throws SQLException
	{
		Connection conn = connProvider.getConnection();
		// Called here only to build the dialog text. The worker calls getSql again and recomputes
		// _sqlLastUsed.
		String sql = getSql(conn);
		
		StringBuilder sb = new StringBuilder();
		sb.append(sql).append("\n");
		List <SqlStatementParam> params = getParams();
		if (params != null)
		{
			int p = 0;
			for (SqlStatementParam param : params)
			{
				p++;
				sb.append("-- ").append(p).append(": ").append(param).append("\n");
			}
		}
		
		// Create the waitfor popip dialog
		final SqlProgressDialog progress = new SqlProgressDialog(owner, conn, sb.toString());

		// Create worker
		SwingWorker<String, Object> doBgThread = new SwingWorker<String, Object>()
		{
			@Override
			protected String doInBackground() throws Exception
			{
				// do the work...
				SqlStatement.this.execute(connProvider, progress);
				return null;
			}
		};
		
		// Add a listener that we want to listen to property changes 
		doBgThread.addPropertyChangeListener( progress );
		
		// Start the worker.
		doBgThread.execute();
		
		// wait for task to complete
		progress.waitForExec(doBgThread, _execWaitforPopupGracetimeInMs);
		try 
		{
			// Call get() to find out if the execution threw an exception (it is passed on to the caller)
			doBgThread.get();
		}
		catch (Throwable originEx) 
		{
			Throwable ex = originEx;
			if (ex instanceof ExecutionException)
				ex = ex.getCause();

			if (ex instanceof SQLException)
				throw (SQLException) ex;

			// Other failures are passed on as a SQLException too, so the caller shows the error
			// and rolls back instead of committing.
			throw new SQLException("Problems when executing Statement: " + ex, ex);
		}
	}
	
	/**
	 * Runs the statement and drains every result. Each ResultSet is read into a
	 * ResultSetTableModel, and each update count is added to _rowCount. OUT values are read at the
	 * end, and the statement is closed, also on an exception.
	 */
	public void execute(ConnectionProvider connProvider, SqlProgressDialog progress)
	throws SQLException
	{
		Connection conn = connProvider.getConnection();
		
		String sql = getSql(conn);

		Statement         stmnt  = null;
		PreparedStatement pstmnt = null;
		CallableStatement cstmnt = null;

		if      ( Type.LANGUAGE.equals(getType()) ) { stmnt  = conn.createStatement();     }
		else if ( Type.PREPARED.equals(getType()) ) { pstmnt = conn.prepareStatement(sql); }
		else if ( Type.CALLABLE.equals(getType()) ) { sql = fixSqlParams(getParams(), sql, isOracle(conn)); cstmnt = conn.prepareCall(sql);     }

		try
		{
			SqlTraceWindow.getInstance().addSql(sql);
			SqlTraceWindow.getInstance().startTimer();

			setParameters(pstmnt, cstmnt);
		
			if (progress != null)
			{
				progress.setCurrentSqlText(sql, 0, 0);
			}
		
			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			// EXECUTE
			boolean hasRs = false;
			if      ( Type.LANGUAGE.equals(getType()) ) { hasRs = stmnt .execute(sql);   }
			else if ( Type.PREPARED.equals(getType()) ) { hasRs = pstmnt.execute();      }
			else if ( Type.CALLABLE.equals(getType()) ) { hasRs = cstmnt.execute();      }

			// Check warnings from the execution
			putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			// This follows the JDBC multi-result protocol. Results end only when getMoreResults is
			// false and getUpdateCount is -1. A ResultSet pass keeps the previous rowsAffected, so the
			// loop cannot end on a ResultSet pass, only on a later update-count pass that returns -1.
			int rowsAffected = 0;
			//-----------------------------------
			// look for multiple results
			do
			{
				if (hasRs) 
				{
					ResultSet rs = getFirstNotNull(stmnt, pstmnt, cstmnt).getResultSet();

					// Check warnings from the execution
					putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), rs);
				
					addResultSet(rs, progress);

					// Check warnings from the execution
					putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), rs);

					rs.close();
				} 
				else 
				{
					rowsAffected = getFirstNotNull(stmnt, pstmnt, cstmnt).getUpdateCount();

					// Check warnings from the execution
					putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

					// The -1 returned at the end is not added, so _rowCount only sums real counts.
					if (rowsAffected >= 0)
					{
						addRowCount(rowsAffected); // add it to the TRACE windows
					}
				}

				// Check warnings from the execution
				putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

				hasRs = getFirstNotNull(stmnt, pstmnt, cstmnt).getMoreResults();

				// Check warnings from the execution
				putWarningMessages(connProvider, getFirstNotNull(stmnt, pstmnt, cstmnt), null);

			} 
			while (hasRs || rowsAffected != -1);

			// for Callable statement: get OUT parameters...
			int p = 0;
			for (SqlStatementParam param : getParams())
			{
				p++;

				if ( param.isOracleRsParam() )
				{
					ResultSet rs = (ResultSet) cstmnt.getObject(p);
					// Cursor OUT parameters are fully read into a table model and then closed. The
					// param holds the model, not the ResultSet.
					param.setOutputParamValue(addResultSet(rs, progress));
					rs.close(); 

					SqlTraceWindow.getInstance().addParamAfterExec(p, param);
				}
				else if (param.isOutput())
				{
					param.setOutputParamValue(cstmnt.getObject(p));
					SqlTraceWindow.getInstance().addParamAfterExec(p, param);
				}
			}
		}
		finally
		{
			// Close it
			getFirstNotNull(stmnt, pstmnt, cstmnt).close();
		}

		SqlTraceWindow.getInstance().reportTime("execute()");
	}

	/**
	 * Returns either one of stmnt, pstmnt or cstmnt (which is not null)
	 * @param stmnt
	 * @param pstmnt
	 * @param cstmnt
	 * @return
	 */
	private Statement getFirstNotNull(Statement stmnt, PreparedStatement pstmnt, CallableStatement cstmnt)
	{
		// The order does not matter, because exactly one of the three is set for a given type.
		if ( stmnt  != null ) return stmnt;
		if ( pstmnt != null ) return pstmnt;
		if ( cstmnt != null ) return cstmnt;
		
		// Reached when _type is null, since no statement was created.
		throw new RuntimeException("No valid statement was found");
	}
		
	/**
	 * If the DBMS is NOT Oracle:<br>
	 * Loop on the params and remove any RS parameters so that they are register 
	 * without a ? to hold any value<br>
	 * 
	 * @param params - List of parameters (any retuned RS will be removed from this)
	 * @param sql    - SQL String that will be "fixed"
	 * @return a SQL String without any OracleRs params
	 */
	private String fixSqlParams(List <SqlStatementParam> params, String sql, boolean isOracle)
	{
		if (isOracle)
			return sql;
		
		if (params == null)
			return sql;
		
		ArrayList<SqlStatementParam> removeParams = new ArrayList<>();
		for (SqlStatementParam param : params)
		{
			if ( param.isOracleRsParam() )
				removeParams.add(param);
		}
		
		if (removeParams.size() > 0)
		{
			for (int i=0; i<removeParams.size(); i++)
			{
				// Remove the first '?' (and a following comma) for each RS parameter
				String newSql = sql.replaceFirst("\\s*\\?\\s*,?\\s*", "");
				if (_logger.isDebugEnabled())
					_logger.debug("Removing Question Mark " + i + ": before='" + sql + "', after='" + newSql + "'.");
				sql = newSql;
			}

			// Remove the OracleRsParam from pre-list
			params.removeAll(removeParams);
		}

		return sql;
	}

	/**
	 * Loop on the <code>_params</code> and set the values.<br>
	 * Also show a "trace" of the any parameters sent/received, unless it's RESULTSET trace.<br>
	 * If it's ResultSet trace, it will be traced by addResultSet().
	 * @param pstmnt
	 * @param cstmnt
	 * @throws SQLException
	 * @see #addResultSet(ResultSet,SqlProgressDialog)
	 */
	private void setParameters(PreparedStatement pstmnt, CallableStatement cstmnt)
	throws SQLException
	{
		List <SqlStatementParam> params = getParams();
		
		if (params == null)
			return;
		
		int p = 0;
		for (SqlStatementParam param : params)
		{
			p++;
		
			SqlTraceWindow.getInstance().addParam(p, param);

			if (pstmnt != null)
			{
				if ( param.getValue() == null )
					pstmnt.setNull( p, param.getSqlType() );
				else
				{
					// BLOB, CLOB and NUMERIC values are bound with type-specific setters, so the
					// value must be a byte[], a String or a BigDecimal respectively. Any other
					// class throws ClassCastException. Null values are bound with setNull and the
					// declared type.
					if ( param.getSqlType() == Types.BLOB)          pstmnt.setBytes         (p, (byte[]) param.getValue());
					else if ( param.getSqlType() == Types.CLOB)        pstmnt.setString        (p, (String) param.getValue());
					else if ( param.getSqlType() == Types.NUMERIC)     pstmnt.setBigDecimal    (p, (BigDecimal) param.getValue());
					else                                               pstmnt.setObject        (p, param.getValue(), param.getSqlType());
				}
			}
			
			if (cstmnt != null)
			{
				// Input Parameter
				if (param.isInput())
				{
					if (_logger.isDebugEnabled())
						_logger.debug("cstmnt.setObject(): IN: p=" + p + ", value='" + param.getValue() + "', sqlType=" + ResultSetTableModel.getColumnJavaSqlTypeName(param.getSqlType()));

					if ( param.getValue() == null )
						cstmnt.setNull( p, param.getSqlType() );
					else
					{
						if ( param.getSqlType() == Types.BLOB)          cstmnt.setBytes         (p, (byte[]) param.getValue());
						else if ( param.getSqlType() == Types.CLOB)        cstmnt.setString        (p, (String) param.getValue());
						else if ( param.getSqlType() == Types.NUMERIC)     cstmnt.setBigDecimal    (p, (BigDecimal) param.getValue());
						else                                               cstmnt.setObject        (p, param.getValue(), param.getSqlType());
					}
				}
				// Output or return or INOUT
				if (param.isOutput())
				{
					if (_logger.isDebugEnabled())
						_logger.debug("cstmnt.registerOutParameter(): OUT: p=" + p + ", sqlType=" + ResultSetTableModel.getColumnJavaSqlTypeName(param.getSqlType()));

					cstmnt.registerOutParameter(p, param.getSqlType());
				}
			} // end: cstmnt != null
		} // end: loop params
	}


	/**
	 * Any metadata failure counts as "not Oracle", so the SAP-style "__" prefix and the
	 * '?'-stripping path are used. This also pushes the product name to the trace window each time
	 * it is called.
	 */
	private boolean isOracle(Connection conn)
	{
		try
		{
			DatabaseMetaData md = conn.getMetaData();
			String dbmsProductName = md.getDatabaseProductName();
			boolean isOracle = DbUtils.isProductName(dbmsProductName, "Oracle");

			// Send the product name to the SQL TRACE Window, so it may do stuff ;)
			SqlTraceWindow.getInstance().setDatabaseProductName(dbmsProductName);

			return isOracle;
		}
		catch (SQLException e)
		{
			_logger.warn("Problems checking if we are connected to Oracle or some other DBMS System");
		}
		
		return false;
	}

	public Object getParameterValue(String name)
	{
		for (SqlStatementParam p : getParams())
		{
			if ( name.equals(p.getParamName()) )
				return p.getValue();
		}
		
		return null;
	}

	public int getRowCount()
	{
		int rstmRowCount = 0;
		for (ResultSetTableModel rstm : _rstmList)
		{
			rstmRowCount += rstm.getRowCount();
		}

		// The total of update counts plus the rows of every result set read, including cursor OUT
		// parameters.
		return _rowCount + rstmRowCount;
	}

	private void addRowCount(int rowc)
	{
		_rowCount += rowc;

		// Add it to the SQL TRACE Window
		SqlTraceWindow.getInstance().addRowcount(rowc);
	}

	private ResultSetTableModel addResultSet(ResultSet rs, SqlProgressDialog progress)
	throws SQLException
	{
		if (progress != null)
			progress.setState("Reading ResultSet.");
		
		// The model is tagged with the defined SQL, before substitution.
		ResultSetTableModel rstm = new ResultSetTableModel(rs, false, getSql(), progress);
		_rstmList.add(rstm);

		// Add it to the SQL TRACE Window
		SqlTraceWindow.getInstance().addRowcount(rstm.getRowCount());

		return rstm;
	}

	public int getResultSetCount()
	{
		return _rstmList.size();
	}

	public ResultSetTableModel getResultSet(int pos)
	{
		return _rstmList.get(pos);
	}

	public List<ResultSetTableModel> getResultSetList()
	{
		return _rstmList;
	}


	/**
	 * Enable/disable DBMS dbms_output
	 * @param conn
	 * @param enable
	 */
	public static void dbmsOutput(Connection conn, boolean enable)
	{
		String product = DbUtils.getProductName(conn);
		// DB2 is matched only as "DB2/Linux". Other DB2 product names get no DBMS_OUTPUT handling.
		if ( DbUtils.isProductName(product, "Oracle", "DB2/Linux") )
		{
			if (enable)
			{
				try
				{
					CallableStatement stmt = conn.prepareCall("{call dbms_output.enable(?) }");
					// This is the buffer size passed to dbms_output.enable, in bytes: 1000000.
					int initSize = 1000000; // 1M, do we need to care about this
					stmt.setInt(1, initSize);
					stmt.execute();
					stmt.close();
					_logger.info("ENABLING Oracle/DB2 DBMS_OUTPUT, suceeded");
				}
				catch (Exception e)
				{
					_logger.warn("Problem occurred while trying to enable Oracle/DB2 DBMS_OUTPUT. Caught:" + e);
				}
			}
			else
			{
				try
				{
					CallableStatement stmt = conn.prepareCall("{call dbms_output.disable }");
					stmt.execute();
					stmt.close();
					_logger.info("DISABLING Oracle DBMS_OUTPUT, suceeded");
				}
				catch (Exception e)
				{
					_logger.warn("Problem occurred while trying to disable Oracle DBMS_OUTPUT. Caught:" + e);
				}
			}
		}
		if ( DbUtils.isProductName(product, "Adaptive Server Enterprise", "SQL Anywhere", "Sybase IQ") )
		{
			if (enable)
			{
				try
				{
					CallableStatement stmt = conn.prepareCall("{call xp_dbmtk_enable_buffered_output}");
					stmt.execute();
					stmt.close();
					_logger.info("ENABLING DBMTK Runtime Component for DBMS_OUTPUT emulation, suceeded");
				}
				catch (Exception e)
				{
					_logger.warn("Problem occurred while trying to enable DBMTK Runtime Component for DBMS_OUTPUT emulation. Caught:" + e);
				}
			}
			else
			{
				try
				{
					CallableStatement stmt = conn.prepareCall("{call xp_dbmtk_disable_buffered_output}");
					stmt.execute();
					stmt.close();
					_logger.info("DISABLING DBMTK Runtime Component for DBMS_OUTPUT emulation, suceeded");
				}
				catch (Exception e)
				{
					_logger.warn("Problem occurred while trying to disable DBMTK Runtime Component for DBMS_OUTPUT emulation. Caught:" + e);
				}
			}
		}
	}
	

	/**
	 * get message from the DBMS_OUTPUT buffer (Oracle/DB2) or its emulation (ASE/SQL Anywhere/IQ)
	 */
	public static String getDbmsOutput(ConnectionProvider connProvider)
	{
		Connection conn = null;
		try
		{
			conn = connProvider.getConnection();
		}
		catch (SQLException notConnected)
		{
			return "";
		}
		// An unreachable connection yields "". An unmatched product also yields "".
		String product  = DbUtils.getProductName(conn);
		String result = "";

		if ( DbUtils.isProductName(product, "Oracle", "DB2/Linux") )
		{
			CallableStatement stmt = null;
			try
			{
				stmt = conn.prepareCall("{call dbms_output.get_line(?,?)}");
				stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
				stmt.registerOutParameter(2, java.sql.Types.NUMERIC);

				int status = 0;
				// Lines are fetched one call at a time while status is 0. Any other status, such
				// as the end of the buffer, stops the loop.
				do
				{
					stmt.execute();

					String msg = stmt.getString(1);
					status     = stmt.getInt(2);

					_logger.debug("Oracle/DB2 DBMS_OUTPUT.GET_LINE: status=" + status + ", msg='" + msg + "'.");

					if (msg != null)
					{
						// Each line is both returned as HTML and queued on the provider as a
						// warning message, so showWarningMessages displays it.
						result += "<i><font color=\"blue\">DBMS_OUTPUT.GET_LINE: </font></i>" + msg + "\n";
						connProvider.addWarningMessage( new DbMessageDbmsOutput(msg, product) );
					}
				}
				while (status == 0);
				_logger.debug("End of Oracle/DB2 DBMS_OUTPUT!");
			}
			catch (Exception e)
			{
				_logger.warn("Problem occurred during dump of Oracle DBMS_OUTPUT. Caught: " + e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
		} // end: Oracle|DB2/LUW
		
		if ( DbUtils.isProductName(product, "Adaptive Server Enterprise", "SQL Anywhere", "Sybase IQ") )
		{
			CallableStatement stmt = null;
			try
			{
				stmt = conn.prepareCall("{call xp_dbmtk_get_buffered_output(?,?)}");
				stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
				stmt.registerOutParameter(2, java.sql.Types.INTEGER);

				int status = 0;
				do
				{
					stmt.execute();

					String msg = stmt.getString(1);
					status     = stmt.getInt(2);

					_logger.debug("DBMTK Runtime Component for DBMS_OUTPUT emulation xp_dbmtk_get_buffered_output: status=" + status + ", msg='" + msg + "'.");

					if (msg != null)
					{
						result += "<i><font color=\"blue\">DBMTK_GET_BUFFERED_OUTPUT: </font></i>" + msg + "\n";
						connProvider.addWarningMessage( new DbMessageDbmsOutput(msg, product) );
					}
				}
				while (status == 0);
				_logger.debug("End of DBMTK Runtime Component for DBMS_OUTPUT.GET_LINE emulation using xp_dbmtk_get_buffered_output!");
			}
			catch (Exception e)
			{
				_logger.warn("Problem occurred during dump of DBMTK Runtime Component for DBMS_OUTPUT emulation. Caught: " + e);
			}
			finally
			{
				DbUtils.close(stmt);
			}
		} // end: ASE|SQL Anywhere|IQ

		return result;
	}


	
	
	
	/**
	 * Show&Get SQL-Messages and optionally put messages in a List
	 * @param sqe SQLException as returned from a JDBC call
	 * @param list A list where highlighted messages and other information 
	 *             can be though about... So this could be in used to display messages in various ways... 
	 *             <p>
	 *             NOTE: list could be null.
	 * @return all SqlMessages in <b>one</b> concatenated String object
	 */
	public static String getSqlMessages(SQLException sqe, List <DbMessage> list)
	{
		StringBuilder sbOut = new StringBuilder();
		StringBuilder sb = new StringBuilder();

		while (sqe != null)
		{
			if (sqe instanceof EedInfo)
			{
				EedInfo eedi = (EedInfo)sqe;

				// The header with the position details is added only for severity above 10. Lower
				// severities show just the text.
				if (eedi.getSeverity() > 10)
				{
					boolean firstOnLine = true;
					
					sb.append("Msg " + sqe.getErrorCode() + ", Level " +eedi.getSeverity()+ ", State " + eedi.getState() + ":\n");
					
					if (eedi.getServerName() != null)
					{
						sb.append("Server '" + eedi.getServerName()+ "'");
						firstOnLine = false;
					}
					if (eedi.getProcedureName() != null)
					{
						sb.append((firstOnLine ? "" : ", ") + "Procedure '" + eedi.getProcedureName() + "'");
						firstOnLine = false;
					}

					sb.append( (firstOnLine ? "" : ", ") + "Line "+eedi.getLineNumber()+", Status "+eedi.getStatus()+", TranState "+eedi.getTranState()+":\n");
				}
				
				// Add the Message Text
				String msg = sqe.getMessage();
				sb.append(msg);
				// getMessage must not be null here, or endsWith throws.
				if (!msg.endsWith("\n")) sb.append("\n");
				
			} // end: EedInfo
			else
			{
				String msg = sqe.getMessage();
				sb.append("ErrorCode " + sqe.getErrorCode() + ", SQLState " + sqe.getSQLState() + ", ExceptionClass: " + sqe.getClass().getName() + "\n");
				sb.append(msg);
				if (!msg.endsWith("\n")) sb.append("\n");
			}

			
			// add it to the list
			if (list != null) 
				list.add( new DbMessageAsePrint(sb.toString()) );

			sbOut.append(sb);
			sb.setLength(0);

			sqe = sqe.getNextException();
		}
		return sbOut.toString();
	}
	
	/**
	 * 
	 * @param ex            Any excetion
	 * @param sqlStmnt 
	 * @param guiOwner      The owner for any windows
	 * @param headerText    the header row
	 */
	public static void showErrorMessage(Throwable ex, SqlStatement sqlStmnt, Window guiOwner, String headerText)
	{
		// Send the exception to the SQL TRACE Window, so it may do stuff ;)
		SqlTraceWindow.getInstance().addException(ex);
		
		String msg = null;
		if (ex instanceof SQLException)
		{
			msg = getSqlMessages( (SQLException)ex, null ).replace("\n", "<br>");
			
		}
		
		String definedSql  = null;
		String lastUsedSql = null;
		if (sqlStmnt != null)
		{
			definedSql  = sqlStmnt.getSql();
			lastUsedSql = sqlStmnt.getSqlLastUsed();
		}
		// These placeholders keep the equals() calls below from failing on null.
		if (definedSql == null) definedSql = (sqlStmnt == null ? "SqlStmnt was NULL" : "null");
		if (lastUsedSql == null) lastUsedSql = (sqlStmnt == null ? "SqlStmnt was NULL" : "null");

		
		boolean showExtendedErrorInfo = Configuration.getCombinedConfiguration().getBooleanProperty("DemoClient.view.show.extended.error.info", true);
		String extendedErrorMsg = "";
		if (showExtendedErrorInfo)
		{
			// The defined SQL is shown only when substitution changed it.
			if (definedSql.equals(lastUsedSql))
			{
				extendedErrorMsg = ""
					+ (msg == null ? "" : 
						"<br><b>Decoded SQL Message</b>: <br>"
						+ msg
					) + "<br>"
					+ "<b>SQL Statement executed</b>:"
					+ "<pre>" + lastUsedSql + "</pre>";
			}
			else
			{
				extendedErrorMsg = ""
					+ (msg == null ? "" : 
						"<br><b>Decoded SQL Message</b>: <br>"
						+ msg
					)
					+ "<br>"
					+ "<b>Defined SQL Statement</b>:"
					+ "<pre>" + definedSql + "</pre>"
					+ "<br>"
					+ "<b>SQL Statement executed</b>:"
					+ "<pre>" + lastUsedSql + "</pre>";
			}
		}// end: showExtendedErrorInfo
		
		String htmlMsg = ""
				+ "<html>"
				+ headerText + "<br>"
				+ "<br>"
				+ "<b>Exception</b>: <br>"
				+ ex + "<br>"
				+ extendedErrorMsg
				+ "</html>";

		SwingUtils.showErrorMessage(guiOwner, "Problem", htmlMsg, ex);

		if (definedSql.equals(lastUsedSql))
			_logger.info("Problem when executing sql: " + definedSql);
		else
			_logger.info("Problem when executing sql: definedSql='" + definedSql + "', executedSql='" + lastUsedSql + "'.");
	}

	/**
	 * get and clear all possible warnings
	 * @param connProvider
	 * @param stmnt
	 * @param rs
	 */
	public static void putWarningMessages(ConnectionProvider connProvider, Statement stmnt, ResultSet rs)
	{
		// When extended info is off, warnings are left on the connection, statement and ResultSet,
		// not collected.
		boolean showExtendedErrorInfo = Configuration.getCombinedConfiguration().getBooleanProperty("DemoClient.view.show.extended.error.info", true);

		if ( ! showExtendedErrorInfo )
			return;

		// Connection
		try
		{
			Connection conn = connProvider.getConnection();
			// Warnings are copied into the provider's pending list before clearing, so repeated
			// calls never report the same warning twice.
			getSqlMessages(conn.getWarnings(), connProvider.getWarningMessages(false) );
			conn.clearWarnings();
		}
		catch (SQLException ignore) {}
		
		// Statement
		if (stmnt != null)
		{
			try
			{
				getSqlMessages(stmnt.getWarnings(), connProvider.getWarningMessages(false) );
				stmnt.clearWarnings();
			}
			catch (SQLException ignore) {}
		}
		
		// ResultSet
		if (rs != null)
		{
			try
			{
				getSqlMessages(rs.getWarnings(), connProvider.getWarningMessages(false) );
				rs.clearWarnings();
			}
			catch (SQLException ignore) {}
		}
	}
	
	/**
	 * Will show warnings using SwingUtils.showInfoMessage()
	 * 
	 * @param connProvider
	 * @param guiOwner
	 * @param headerText
	 */
	public static void showWarningMessages(ConnectionProvider connProvider, Window guiOwner, String headerText)
	{
		StringBuilder sb = new StringBuilder();

		boolean showExtendedErrorInfo = Configuration.getCombinedConfiguration().getBooleanProperty("DemoClient.view.show.extended.error.info", true);

		if ( ! showExtendedErrorInfo )
			return;

		// DBMS_OUTPUT lines are fetched first, so they join the pending list before it is taken
		// and cleared by getWarningMessages(true).
		boolean dbmsOutputIsEnabled = Configuration.getCombinedConfiguration().getBooleanProperty("DemoClient.view.enable.dbms.output", true);
		if (dbmsOutputIsEnabled)
			getDbmsOutput(connProvider);

		List <DbMessage> warnList = connProvider.getWarningMessages(true);
		if (warnList.isEmpty())
			return;

		sb.append("<html>");
		sb.append(headerText).append("<br>");
		sb.append("<br>");
		sb.append("<b>Messages</b>: <br>");

		for (DbMessage dbm : warnList)
		{
			sb.append( dbm.toHtml() );
			sb.append("<br>");
		}
		
		sb.append("</html>");

		SwingUtils.showInfoMessage(guiOwner, "Warning/Information messages", sb.toString());
	}

}
