package com.sap.dbmtk.demo.ui;

import java.sql.Timestamp;

import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.renderer.StringValues;

/**
 * JXTable that reads cell values by column name, and shows NULL values as "(NULL)".
 */
public class GTable
extends JXTable
{
	private static final long serialVersionUID = 1L;

	public GTable()
	{
		super();

		// Registered for Object, so it draws every column whose model reports no more specific
		// class (AbstractTableModel reports Object for all columns). NULL then reads differently
		// from an empty string.
		setDefaultRenderer(Object.class, new DefaultTableRenderer(new StringValue()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public String getString(Object value)
			{
				return value == null ? "(NULL)" : StringValues.TO_STRING.getString(value);
			}
		}));
	}

	/**
	 * Find a column by name in a model
	 * @return the model column, or -1 if it is not there
	 */
	static int findModelColumn(TableModel tm, String colName, boolean caseSensitive)
	{
		for (int c=0; c<tm.getColumnCount(); c++)
		{
			String name = tm.getColumnName(c);
			// The first matching column wins. Without case, "Id" and "ID" both match, and the
			// lower index is returned.
			if (caseSensitive ? name.equals(colName) : name.equalsIgnoreCase(colName))
				return c;
		}
		return -1;
	}

	/**
	 * Get a value from a model by column name
	 * @throws RuntimeException if the column is not in the model
	 */
	static Object getModelValue(TableModel tm, int mrow, String colName, boolean caseSensitive)
	{
		int mcol = findModelColumn(tm, colName, caseSensitive);
		if (mcol < 0)
			throw new RuntimeException("Can't find the column '" + colName + "' in the table.");
		return tm.getValueAt(mrow, mcol);
	}

	/** A number, or a string holding one, as an Integer; null stays null */
	static Integer toInteger(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Number)
			return ((Number) value).intValue();
		// A Number is cut by intValue(), so 3.9 gives 3. A string that is not a whole int throws
		// NumberFormatException.
		return Integer.valueOf(value.toString().trim());
	}

	/**
	 * Find a column by name
	 * @return the view column, or -1 when it is not shown
	 */
	public int findViewColumn(String colName, boolean caseSensitive)
	{
		int mcol = findModelColumn(getModel(), colName, caseSensitive);
		// A column that is in the model but hidden in the view also gives -1 here.
		return (mcol < 0) ? -1 : convertColumnIndexToView(mcol);
	}

	/** @return the value at the view row, in the named column, as a String */
	public String getValueAsString(int vrow, String colName, boolean caseSensitive)
	{
		// The view row is turned into a model row first, so sorting or filtering the table never
		// changes which row is read.
		Object value = getModelValue(getModel(), convertRowIndexToModel(vrow), colName, caseSensitive);
		return value == null ? null : value.toString();
	}

	/** @return the value at the view row, in the named column, as an Integer */
	public Integer getValueAsInteger(int vrow, String colName, boolean caseSensitive)
	{
		return toInteger(getModelValue(getModel(), convertRowIndexToModel(vrow), colName, caseSensitive));
	}

	/** @return the value at the view row, in the named column, as a Timestamp */
	public Timestamp getValueAsTimestamp(int vrow, String colName, boolean caseSensitive)
	{
		Object value = getModelValue(getModel(), convertRowIndexToModel(vrow), colName, caseSensitive);
		if (value == null || value instanceof Timestamp)
			return (Timestamp) value;
		if (value instanceof java.util.Date)
			return new Timestamp(((java.util.Date) value).getTime());
		// The text must be in JDBC escape form "yyyy-mm-dd hh:mm:ss[.f...]", otherwise this throws
		// IllegalArgumentException.
		return Timestamp.valueOf(value.toString());
	}
}
