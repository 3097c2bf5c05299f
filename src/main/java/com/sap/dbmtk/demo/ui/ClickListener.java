package com.sap.dbmtk.demo.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * A mouse listener that calls {@link #doubleClick(MouseEvent)} when the left mouse button is
 * double-clicked.
 */
public abstract class ClickListener
extends MouseAdapter
{
	/**
	 * Calls doubleClick() for the second click of a left button double-click.
	 * @param e the click
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// The count must be exactly 2, so the first click of the pair and a third click are
		// ignored.
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
			doubleClick(e);
	}

	/**
	 * Called when the left mouse button was double-clicked.
	 * @param e the second click
	 */
	public abstract void doubleClick(MouseEvent e);
}
