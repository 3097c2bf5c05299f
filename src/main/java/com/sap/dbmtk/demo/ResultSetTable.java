/*
 * Shows query results in a swing-x table. The constructor installs date, time and timestamp
 * renderers whose formats come from configuration, plus a highlighter that greys NULL cells and a
 * leading row# column. Column classes are guessed from the first visible row, which is what lets
 * those class-keyed renderers apply. Header and cell tool tips are looked up only when the model
 * is a ResultSetTableModel: header text comes from the model and cell text from the owning data
 * panel. Both paths share one lazily created FocusableTip.
 */
package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.GTable;
import com.sap.dbmtk.demo.ui.ResultSetTableModel;
import com.sap.dbmtk.demo.ui.focusabletip.FocusableTip;
import com.sap.dbmtk.demo.utils.Configuration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.JXTableHeader;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;
import org.jdesktop.swingx.renderer.StringValues;

/**
 * JTable extended for use with swing-x table model
 */
public class ResultSetTable extends GTable {
	private static final long serialVersionUID = 1L;
	
	// configuration
	private boolean _tabHeader_useFocusableTips = true;
	/**
	 * When true, cell tool tips are shown by the FocusableTip and getToolTipText returns null;
	 * when false the text is returned as an ordinary Swing tool tip. The header flag above works
	 * the same way for column headers.
	 */
	private boolean _cellContent_useFocusableTips = true;
	
	// member
	private FocusableTip _focusableTip = null;
	/**
	 * Supplies the cell tool tip text; getToolTipText calls it without a null check whenever a
	 * ResultSetTableModel is installed.
	 */
	private DataPanelAbstract _dataPanel = null;
	
	// colors
	private static final Color NULL_VALUE_COLOR     = new Color(240, 240, 240);
	
	/*======================================================================================================*
	 * CONSTRUCTOR
	 *======================================================================================================*/
	public ResultSetTable(DataPanelAbstract dataPanel) {
		super();
		_dataPanel = dataPanel;
		
		// No specific renderer for BigDecimal
		setDefaultRenderer(BigDecimal.class, null);	
		
		/*
		 * ----------------------------
		 * Set renderes for date/time/ts
		 * ----------------------------
		 */
		{
			// Each format is optional: when the property is absent no renderer is registered and
			// the inherited default for that class stays. These renderers only match because
			// getColumnClass reports the runtime class of a sampled value, e.g.
			// java.sql.Timestamp.
			final String timestampFormat = Configuration.getCombinedConfiguration().getProperty("ResultSetTable.cellRenderer.format.Timestamp");
			if (timestampFormat != null) {
				StringValue sv = new StringValue() {
					DateFormat df = new SimpleDateFormat(timestampFormat);

					@Override
					public String getString(Object value) {
						// A later row of the column may hold NULL, which is no date to format
						return value instanceof java.util.Date ? df.format(value) : StringValues.TO_STRING.getString(value);
					}
				};
				setDefaultRenderer(Timestamp.class, new DefaultTableRenderer(sv));
			}
			
			final String dateFormat = Configuration.getCombinedConfiguration().getProperty("ResultSetTable.cellRenderer.format.Date");
			if (dateFormat != null) {
				StringValue sv = new StringValue() {
					DateFormat df = new SimpleDateFormat(dateFormat);

					@Override
					public String getString(Object value) {
						return value instanceof java.util.Date ? df.format(value) : StringValues.TO_STRING.getString(value);
					}
				};
				setDefaultRenderer(Date.class, new DefaultTableRenderer(sv));
			}
			
			final String timeFormat = Configuration.getCombinedConfiguration().getProperty("ResultSetTable.cellRenderer.format.Time");
			if (timeFormat != null) {
				StringValue sv = new StringValue() {
					DateFormat df = new SimpleDateFormat(timeFormat);

					@Override
					public String getString(Object value) {
						return value instanceof java.util.Date ? df.format(value) : StringValues.TO_STRING.getString(value);
					}
				};
				setDefaultRenderer(Time.class, new DefaultTableRenderer(sv));
			}
		}
		
		/*
		 * ----------------------------
		 * Highlight NULL values and the row# column
		 * ----------------------------
		 */
		addHighlighter( new ColorHighlighter(new HighlightPredicate() {
			@Override
			public boolean isHighlighted(Component renderer, ComponentAdapter adapter) {
				// A null string or the literal (NULL) is always greyed. Any other value, e.g. 42,
				// is greyed only in model column 0 titled row#, so the row-number colour follows
				// that column when the user reorders columns.
				String cellValue = adapter.getString();
				if (cellValue != null && !"(NULL)".equals(cellValue)) {
					int mcol = adapter.convertColumnIndexToModel(adapter.column);
					String colName = adapter.getColumnName(mcol);
					if (mcol == 0 && "row#".equals(colName)) return true;
					return false;
				}
				return true;
			}
		}, NULL_VALUE_COLOR, null));
	}
	
	/**
	 * returns the column class depending on the fist returned value
	 */
	@Override
	public Class<?> getColumnClass(int column) {
		// With no rows there is no sample, so every column reports Object. Otherwise the value in
		// view row 0 decides, so sorting can change which value is sampled. A null there also
		// yields Object, and then the date renderers are not picked for that column even if later
		// rows hold dates.
		if (getRowCount() == 0) return Object.class;
		
		Object o = getValueAt(0, column);
		return (o != null ? o.getClass() : Object.class);
	}


	// Implement table header tool tips.
	@Override
	protected JTableHeader createDefaultTableHeader() {
	    return new JXTableHeader(getColumnModel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent e) {
	    		Point p = e.getPoint();
	    		// getColumnIndexAtX returns -1 when the pointer lies beyond the last column.
	    		int index = getColumnModel().getColumnIndexAtX(p.x);
	    		if (index < 0) return null;
	    		
	    		TableModel tm = ResultSetTable.this.getModel();
	    		if (tm instanceof ResultSetTableModel) {
	    			ResultSetTableModel rstm = (ResultSetTableModel) tm;
	    			// The header index is in view order; converting it keeps the tip tied to the
	    			// right model column after the user drags columns.
	    			String tooltip = rstm.getToolTipTextForTableHeader(ResultSetTable.this.convertColumnIndexToModel(index));
	    			
	    			// New FocusableTip stuff
	    			if (_tabHeader_useFocusableTips) {
		    			if (tooltip != null) {
		    				// Created on the first non-null tip with the header as owner; the
		    				// field is shared with cell tool tips, so whichever component asks
		    				// first owns it.
		    				if (_focusableTip == null) {
		    					_focusableTip = new FocusableTip(this);
		    				}
		    				_focusableTip.toolTipRequested(e, tooltip);
		    			}
		    			else {
		    				// No text for this column, so any tip still open from a previous
		    				// column is closed.
		    				if (_focusableTip != null) {
		    					_focusableTip.possiblyDisposeOfTipWindow();
		    				}
		    			}
		    			return null; // the FocusableTip shows the text, so no normal tool tip
	    			}
	    			
	    			// Use normal tool tip
	    			return tooltip;
	    		}
	    		return null;
	    	}	
	    };
	}
	
	@Override
	public String  getToolTipText(MouseEvent e) {
		String tooltip = null;
		Point p = e.getPoint();
		int vrow = rowAtPoint(p);
		int vcol = columnAtPoint(p);
		// rowAtPoint and columnAtPoint return -1 outside the cells, e.g. below the last row, and
		// then no tip is shown.
		if (vrow < 0 || vcol < 0) return tooltip;
		
		// Convert the view indexes to model indexes
		int mcol = super.convertColumnIndexToModel(vcol);
		// Sorting and column moves make view and model indexes differ, so both are mapped back
		// before asking for text.
		int mrow = super.convertRowIndexToModel(vrow);
		
		TableModel tm = getModel();
    	if (tm instanceof ResultSetTableModel) {
    		ResultSetTableModel rstm = (ResultSetTableModel) tm;
    		
			// The data panel receives the model itself together with model indexes.
			tooltip = _dataPanel.getTableToolTipText(rstm, mrow, mcol);    		
    		
			// New FocusableTip stuff
			if (_cellContent_useFocusableTips) {
    			if (tooltip != null) {
    				if (_focusableTip == null) {
    					_focusableTip = new FocusableTip(this);
    				}
    				_focusableTip.toolTipRequested(e, tooltip);
    			}
    			else {
    				if (_focusableTip != null) {
    					_focusableTip.possiblyDisposeOfTipWindow();
    				}
    			}
    			return null; // the FocusableTip shows the text, so no normal tool tip
			}
			
    		// return the tooltip
    		return tooltip;
		}

		// Models of any other type get no cell tool tip.
		return tooltip;
	}
}
