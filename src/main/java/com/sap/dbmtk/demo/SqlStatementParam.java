package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.ResultSetTableModel;

/**
 * One parameter of a SqlStatement: an IN value, an OUT value, or a ResultSet that Oracle returns
 * through an OUT cursor.
 */
public class SqlStatementParam
{
	/** Oracle's cursor type (oracle.jdbc.OracleTypes.CURSOR), so registerOutParameter works on Oracle */
	public static final int ORACLE_CURSOR_TYPE = -10;

	private String  _name        = null;
	private int     _sqlType     = 0;
	private Object  _value       = null;
	private boolean _isInput     = false;
	/**
	 * Cursor parameters are always created as OUT, with _isInput false.
	 */
	private boolean _isOracleRs  = false;

	private SqlStatementParam(String name, int sqlType, Object value, boolean isInput, boolean isOracleRs)
	{
		_name       = name;
		_sqlType    = sqlType;
		_value      = value;
		_isInput    = isInput;
		_isOracleRs = isOracleRs;
	}

	/** Create an IN parameter */
	public static SqlStatementParam createInParam(String name, int sqlType, Object value)
	{
		return new SqlStatementParam(name, sqlType, value, true, false);
	}

	/** Create an OUT parameter, its value is set after execution */
	public static SqlStatementParam createOutParam(String name, int sqlType)
	{
		return new SqlStatementParam(name, sqlType, null, false, false);
	}

	/** Create an OUT cursor parameter, which on other DBMS than Oracle is the procedure's ResultSet */
	public static SqlStatementParam createOracleResultSetParam(String name)
	{
		// The value starts as null and is filled in after execution, like any OUT parameter.
		return new SqlStatementParam(name, ORACLE_CURSOR_TYPE, null, false, true);
	}

	public boolean isInput()         { return _isInput; }
	/**
	 * Anything that is not IN counts as OUT; there is no INOUT kind.
	 */
	public boolean isOutput()        { return ! _isInput; }
	public boolean isOracleRsParam() { return _isOracleRs; }
	public String  getParamName()    { return _name; }
	public int     getSqlType()      { return _sqlType; }

	/** The IN value, or the OUT value once it has been set */
	public Object  getValue()        { return _value; }

	public void setOutputParamValue(Object value)
	{
		// This is also called for cursor parameters, which then hold what the execution stored.
		_value = value;
	}

	/** One line for the SQL trace: direction, name, type and value */
	@Override
	public String toString()
	{
		// Cursor parameters print CURSOR instead of the name looked up for their type code.
		String type = _isOracleRs ? "CURSOR" : ResultSetTableModel.getColumnJavaSqlTypeName(_sqlType);
		// Strings are quoted so that blanks at their ends show. For example, a cursor named
		// a_cursor prints "OUT a_cursor CURSOR = null" before execution.
		return (_isInput ? "IN " : "OUT ") + _name + " " + type + " = " + (_value instanceof String ? "'" + _value + "'" : _value);
	}
}
