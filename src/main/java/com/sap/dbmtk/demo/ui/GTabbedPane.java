package com.sap.dbmtk.demo.ui;

import javax.swing.JTabbedPane;

/**
 * Tabbed pane that tells the title of the selected tab.
 */
public class GTabbedPane
extends JTabbedPane
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param innermost not used, the title is the one of this pane
	 * @return the title of the selected tab, or null when no tab is selected
	 */
	public String getSelectedTitle(boolean innermost)
	{
		// getSelectedIndex() is -1 when the pane has no tabs, which gives null here.
		int index = getSelectedIndex();
		if (index < 0)
			return null;
		return getTitleAt(index);
	}

	/** @return false: tabs of this pane can't be taken out into windows of their own */
	public boolean isTabUnDocked(String title)
	{
		return false;
	}
}
