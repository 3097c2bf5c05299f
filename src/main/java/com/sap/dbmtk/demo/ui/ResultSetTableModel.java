package com.sap.dbmtk.demo.ui;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

/**
 * Table model that holds all rows of a ResultSet, with the name, JDBC type and Java class of each
 * column.
 */
public class ResultSetTableModel
extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;
	private static Logger _logger = Logger.getLogger(ResultSetTableModel.class);

	private List<String>       _colNames     = new ArrayList<String>();
	private List<Integer>      _colSqlTypes  = new ArrayList<Integer>();
	private List<String>       _colClasses   = new ArrayList<String>();
	private List<List<Object>> _rows         = new ArrayList<List<Object>>();

	/**
	 * Read every row of the ResultSet
	 * @param rs       the ResultSet, read to its end but not closed
	 * @param editable not used, the model is never editable
	 * @param name     name of the model, used when logging
	 * @param progress told how many rows have been read, may be null
	 */
	public ResultSetTableModel(ResultSet rs, boolean editable, String name, SqlProgressDialog progress)
	throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		for (int c=1; c<=cols; c++)
		{
			// JDBC columns count from 1 and the lists from 0, so column c sits at index c-1. The
			// label is the AS alias if there is one, and it is the name GTable looks up.
			_colNames   .add(md.getColumnLabel(c));
			_colSqlTypes.add(md.getColumnType(c));
			_colClasses .add(md.getColumnClassName(c));
		}

		// Every row is kept in memory, so memory grows with the size of the result.
		while (rs.next())
		{
			List<Object> row = new ArrayList<Object>(cols);
			for (int c=1; c<=cols; c++)
				row.add(rs.getObject(c));
			_rows.add(row);

			// The progress is told at rows 100, 200, 300 and so on, so a result under 100 rows
			// never updates it. setState() posts to the EDT, so this may run on the reading
			// thread.
			if (progress != null && _rows.size() % 100 == 0)
				progress.setState("Reading ResultSet, row " + _rows.size() + ".");
		}
		_logger.debug("Read " + _rows.size() + " rows for '" + name + "'.");
	}

	/**
	 * Take the columns and rows of another model, and fire a data change: the table keeps its column
	 * widths, order and hidden columns
	 * @param from                 the model to take the data from
	 * @param fireStructureChanged not used, the columns are the same
	 */
	public void setModelData(ResultSetTableModel from, boolean fireStructureChanged)
	{
		// The lists are shared with 'from', not copied, so a later change to either model shows in
		// both.
		_colNames    = from._colNames;
		_colSqlTypes = from._colSqlTypes;
		_colClasses  = from._colClasses;
		_rows        = from._rows;

		// Only a data change is fired, so 'from' must have the same columns as this model.
		fireTableDataChanged();
	}

	@Override
	public int getRowCount()
	{
		return _rows.size();
	}

	@Override
	public int getColumnCount()
	{
		return _colNames.size();
	}

	@Override
	public String getColumnName(int col)
	{
		return _colNames.get(col);
	}

	@Override
	public Object getValueAt(int row, int col)
	{
		return _rows.get(row).get(col);
	}

	/** @return the value in the named column as an Integer */
	public Integer getValueAsInteger(int mrow, String colName, boolean caseSensitive)
	{
		return GTable.toInteger(GTable.getModelValue(this, mrow, colName, caseSensitive));
	}

	/**
	 * The row as an HTML table of column name and value
	 * @param mrow             model row
	 * @param addOuterHtmlTags not used, the text is put inside the caller's own &lt;html&gt; tags
	 */
	public String toHtmlTableString(int mrow, boolean addOuterHtmlTags)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<table border=0 cellspacing=0 cellpadding=1>");
		for (int c=0; c<getColumnCount(); c++)
		{
			Object value = getValueAt(mrow, c);
			sb.append("<tr><td><b>").append(getColumnName(c)).append("</b></td><td>").append(value == null ? "(NULL)" : value).append("</td></tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}

	/** Tooltip for a column header: its name, JDBC type and Java class */
	public String getToolTipTextForTableHeader(int col)
	{
		return "<html>"
			+ "<b>Column</b>: "     + getColumnName(col) + "<br>"
			+ "<b>JDBC Type</b>: "  + getColumnJavaSqlTypeName(_colSqlTypes.get(col)) + "<br>"
			+ "<b>Java Class</b>: " + _colClasses.get(col)
			+ "</html>";
	}

	/** @return the name of a java.sql.Types constant, for example "java.sql.Types.VARCHAR" */
	public static String getColumnJavaSqlTypeName(int sqlType)
	{
		// This scans the public static int constants of java.sql.Types, so 12 gives
		// "java.sql.Types.VARCHAR". The first constant with the value wins.
		for (Field field : Types.class.getFields())
		{
			try
			{
				// The fields are static, so no instance is needed.
				if (field.getInt(null) == sqlType)
					return "java.sql.Types." + field.getName();
			}
			catch (IllegalAccessException ignore) {}
		}
		return "unknown(" + sqlType + ")";
	}
}
