/*
 * Drives File > Connect... on the one program instance that Gui starts. A wrong password must
 * bring up an error message box while the connection dialog stays open, and Cancel must leave the
 * program unconnected. A connect with the default settings must then show the URL in the title,
 * the server version in the label, and AutoCommit, URL and user in the status bar, with the Author
 * tab already loaded.
 */
package com.sap.dbmtk.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.sap.dbmtk.demo.ui.ConnectionDialog;
import com.sap.dbmtk.demo.ui.MultiLineLabel;
import com.sap.dbmtk.demo.ui.StatusBar;

/**
 * File > Connect...: a failed connect, then a connect with the defaults.
 */
@Order(2)
class ConnectTest
{
	@Test
	@Order(1)
	void wrongPasswordShowsTheErrorAndKeepsTheDialogOpen() throws Exception
	{
		DemoApp app = Gui.app();
		Gui.action(DemoApp.ACTION_CONNECT);
		ConnectionDialog dialog = Gui.window(ConnectionDialog.class);
		// The password is set on the event thread through Gui.edt, which waits for it, so the text
		// is in place before OK is clicked.
		Gui.edt(() -> { Gui.find(dialog, JPasswordField.class).setText("wrong"); return null; });
		Gui.click(dialog, "OK");

		assertTrue(Gui.message().contains("Access denied"));
		assertTrue(dialog.isShowing());

		Gui.click(dialog, "Cancel");
		Gui.waitFor(() -> ! dialog.isShowing());
		// The wait only sees the dialog hidden; flush also lets the queued cancel handling finish
		// before the title and connection state are read.
		Gui.flush();
		assertFalse(app.isConnected());
		assertEquals("DemoClient - Not Connected...", ((JFrame) app.getWindow()).getTitle());
	}

	@Test
	@Order(2)
	void connectShowsTheServerAndLoadsTheSelectedTab() throws Exception
	{
		// Gui.connected presses OK with the dialog's defaults only when the program is not yet
		// connected, so this works whether or not an earlier test connected.
		DemoApp app = Gui.connected();
		JFrame frame = (JFrame) app.getWindow();

		assertEquals("DemoClient - " + Gui.URL, frame.getTitle());
		assertEquals(app.getConnection().getMetaData().getDatabaseProductVersion(), Gui.find(frame.getContentPane(), MultiLineLabel.class).getText());
		assertEquals("", Gui.watermarkText(app));

		StatusBar statusBar = Gui.find(frame.getContentPane(), StatusBar.class);
		StringBuilder labels = new StringBuilder();
		for (java.awt.Component c : statusBar.getComponents())
			if (c instanceof JLabel)
				labels.append(((JLabel) c).getText()).append("|");
		assertTrue(labels.toString().contains("AutoCommit=true"), labels.toString());
		assertTrue(labels.toString().contains(Gui.URL + " (" + Gui.USER + ")"), labels.toString());

		// The Author tab is selected, so it is loaded at connect, and its buttons are enabled
		assertEquals(6, app._authors.getTable().getRowCount());
		assertTrue(app._authors._refresh_but.isEnabled());
	}
}
