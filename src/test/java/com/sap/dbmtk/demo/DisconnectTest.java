/*
 * Connects, selects the Author tab and its first combo box entry, then disconnects. The title,
 * watermark and Author table must be emptied, and the window size, position and split pane setting
 * must be written to the temporary user settings file. Reopening the window must read its width
 * back.
 */
package com.sap.dbmtk.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.sap.dbmtk.demo.utils.Configuration;

/**
 * File > Disconnect, and the window settings that are kept for the next start.
 */
@Order(9)
class DisconnectTest
{
	@Test
	void disconnectEmptiesTheTabsAndKeepsTheWindowSettings() throws Exception
	{
		DemoApp app = Gui.connected();
		JFrame frame = (JFrame) app.getWindow();
		Gui.selectTab(app, DemoApp.TAB_AUTHORS);
		Gui.edt(() -> { Gui.find(app._authorsPanel, JComboBox.class).setSelectedIndex(0); return null; });

		Gui.action(DemoApp.ACTION_DISCONNECT);
		Gui.waitFor(() -> ! app.isConnected());
		Gui.flush();

		assertEquals("DemoClient - Not Connected...", frame.getTitle());
		assertEquals("Not Connected...", Gui.watermarkText(app));
		assertEquals(0, app._authors.getTable().getRowCount());
		assertEquals(0, app._authors.getTable().getColumnCount());
		assertFalse(app._authors._refresh_but.isEnabled());

		// kept in the user settings file
		Configuration saved = new Configuration(Configuration.getInstance("USER_TEMP").getFilename());
		assertEquals(frame.getWidth(), saved.getIntProperty("DemoClient.size.width", -1));
		assertEquals(frame.getLocationOnScreen().x, saved.getIntProperty("DemoClient.size.pos.x", -1));
		assertEquals(0, saved.getIntProperty("Author.splitPane.dividerOrientation", -1));

		// and read back when the window is opened
		Configuration.getInstance("USER_TEMP").setProperty("DemoClient.size.width", 900);
		Gui.edt(() -> { app.openTheWindow(); return null; });
		Gui.flush();
		assertEquals(900, frame.getWidth());
	}
}
