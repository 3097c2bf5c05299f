package com.sap.dbmtk.demo.ui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A label that wraps its text over several lines.
 */
public class MultiLineLabel
extends JTextArea
{
	private static final long serialVersionUID = 1L;

	public MultiLineLabel(String text)
	{
		super(text);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setBorder(null);
		setLineWrap(true);
		setWrapStyleWord(true);
		// A JTextArea has a text font by default; the label font makes it look like the other
		// labels.
		setFont(UIManager.getFont("Label.font"));
	}
}
