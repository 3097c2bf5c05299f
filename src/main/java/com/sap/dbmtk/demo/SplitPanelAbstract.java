/*
 * Places two data panels in a split pane, registers the right panel for the left panel's child
 * table selection, and forwards connect, disconnect and tab activation to them. The split
 * orientation and divider location are read from the combined configuration under keys prefixed
 * with the panel name. Whenever the user changes either one, it is written back to the USER_TEMP
 * configuration.
 */
package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.utils.Configuration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

public class SplitPanelAbstract extends JPanel 
{
	private static final long serialVersionUID = 1L;

	/*----------------------------------
	 * MEMBERS
	 *----------------------------------*/
	private DemoApp     _owner  = null;
	
	protected DataPanelAbstract    _left = null;
	protected DataPanelAbstract    _right = null;
	private JSplitPane  _splitPane = null;

	// orientation of panels. top to bottom or side by side
	private JLabel      _splitOrientation_lbl = new JLabel("Panel Orientation");
	private String[]    _splitOrientation_val = new String[] {"Top to Bottom", "Side by Side" };
	private JComboBox _splitOrientation_cbx = new JComboBox(_splitOrientation_val);
		

	/*----------------------------------
	 * CONSTANTS
	 *----------------------------------*/
	public static final String PROPKEY_SPLITPANE_DIVIDER_LOCATION    = ".splitPane.dividerLocation";
	public static final String PROPKEY_SPLITPANE_DIVIDER_ORIENTATION = ".splitPane.dividerOrientation";

	
	/*======================================================================================================*
	 * C O N S T R U C T O R: 
	 *======================================================================================================*/
	public SplitPanelAbstract(DemoApp owner, String name, DataPanelAbstract left, DataPanelAbstract right) {
		// The name must be set before init runs, because every property key is built from
		// getName().
		setName(name);
		_owner = owner;
		
		_left = left;
		_right = right;
		_left.addChildTableSelectionListener(_right);
		
		init();
	}
	
	
	/*----------------------------------------
	 *  I N I T I A L I Z E
	 *----------------------------------------*/
	private void init()
	{
		// this object
		setLayout(new MigLayout("insets 0 0 0 0"));
		
		// create
		String key = getName() + PROPKEY_SPLITPANE_DIVIDER_ORIENTATION;
		// Defaults to side by side. The stored int serves both as the JSplitPane orientation and
		// as the combo index. This works because VERTICAL_SPLIT is 0 and HORIZONTAL_SPLIT is 1,
		// matching Top to Bottom and Side by Side; e.g. a stored 0 stacks the panels and selects
		// Top to Bottom.
		int val = Configuration.getCombinedConfiguration().getIntProperty(key, JSplitPane.HORIZONTAL_SPLIT);
		_splitPane = new JSplitPane(val, _left, _right);
		// Set before the action listener is attached, so restoring the selection does not save it
		// straight back.
		_splitOrientation_cbx.setSelectedIndex(val);

		// Restore
		key = getName() + PROPKEY_SPLITPANE_DIVIDER_LOCATION;
		val = Configuration.getCombinedConfiguration().getIntProperty(key, -1);
		// A value of -1 marks a location that was never saved, so the split pane keeps its own
		// default.
		if (val >= 0) _splitPane.setDividerLocation(val);
		
		// add the normal content
		add(_splitPane, "grow, push, wrap");
		
		// add left/right	
		add(_splitOrientation_lbl, "gapleft 5, split");
		add(_splitOrientation_cbx, "wrap");
			
		_splitOrientation_cbx.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				int index = _splitOrientation_cbx.getSelectedIndex();
				
				// SAVE property
				Configuration conf = Configuration.getInstance("USER_TEMP");
				// If the USER_TEMP configuration is unavailable, the change still applies but is
				// not saved.
				if (conf != null)
				{
					String key = getName() + PROPKEY_SPLITPANE_DIVIDER_ORIENTATION;
					conf.setProperty(key, index);
					conf.save();
				}
				
				_splitPane.setOrientation(index);
			}
		});
		
		// Save the divider location whenever it changes
		_splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// SAVE property
				Configuration conf = Configuration.getInstance("USER_TEMP");
				if (conf != null)
				{
					String key = getName() + PROPKEY_SPLITPANE_DIVIDER_LOCATION;
					conf.setProperty(key, _splitPane.getDividerLocation());
					conf.save();
				}
			}
		});
	}


	
	
	
	/*======================================================================================================*
	 * Public/Main Methods
	 *======================================================================================================*/
	public DemoApp getOwner() { return _owner; }
	public DataPanelAbstract getLeftPane() { return _left; }
	public DataPanelAbstract getRightPane() { return _right; }
	
	public void onConnect() {
		_left.onConnect();
		_right.onConnect();
	}
	public void onDisconnect() {
		_left.onDisconnect();
		_right.onDisconnect();
	}

	/** 
	 * When the tab is "activated"
	 */
	public void onTabSelected()
	{
		// Only the left panel is told of activation.
		_left.onTabSelected();
	}
	
	
	
	
	
} // end of class
