package com.sap.dbmtk.demo;

/**
 * How the application window is opened.
 */
public enum WindowType
{
	CMDLINE_JFRAME, // JFrame with menu and toolbar, started from the command line
	JFRAME,         // JFrame
	JDIALOG,        // JDialog
	JDIALOG_MODAL   // modal JDialog
}
