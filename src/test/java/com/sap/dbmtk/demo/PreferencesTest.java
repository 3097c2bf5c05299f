/*
 * Checks that the preferences dialog keeps the DBMS-output setting only when it is closed with OK.
 * It toggles the setting's checkbox and reads the result back from the combined configuration and
 * from a fresh Configuration loaded from the USER_TEMP file.
 */
package com.sap.dbmtk.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.sap.dbmtk.demo.utils.Configuration;

/**
 * View > Preferences..., and the user settings file it writes.
 */
@Order(5)
class PreferencesTest
{
	private static final String DBMS_OUTPUT = "Enable DBMS output from the server";

	/**
	 * Opens the dialog, toggles the checkbox once, and closes with the given button. It then waits
	 * until the dialog is hidden and flushes, so the file is written before callers read it.
	 */
	private static void toggleDbmsOutput(String button) throws Exception
	{
		Gui.action(DemoApp.ACTION_OPEN_PREFERENCES);
		PreferencesDialog dialog = Gui.window(PreferencesDialog.class);
		Gui.click(dialog, DBMS_OUTPUT);
		Gui.click(dialog, button);
		Gui.waitFor(() -> ! dialog.isShowing());
		Gui.flush();
	}

	@Test
	void okKeepsTheSettingsInTheUserSettingsFile() throws Exception
	{
		Gui.app();
		String file = Configuration.getInstance("USER_TEMP").getFilename();

		toggleDbmsOutput("Cancel");
		// After Cancel the key is still unset.
		assertNull(Configuration.getCombinedConfiguration().getProperty(DemoApp.PROPKEY_enableDbmsOutput));

		toggleDbmsOutput("OK");
		// A fresh Configuration reads the file from disk. Its default is true, so false can only
		// come from the file, and the blank-to-null setting is written there too as "false".
		assertFalse(new Configuration(file).getBooleanProperty(DemoApp.PROPKEY_enableDbmsOutput, true));
		assertEquals("false", new Configuration(file).getProperty(AddOrChangeAbstract.PROPKEY_blankToNull));

		// the dialog shows what is kept
		Gui.action(DemoApp.ACTION_OPEN_PREFERENCES);
		PreferencesDialog dialog = Gui.window(PreferencesDialog.class);
		assertFalse(Gui.find(dialog, JCheckBox.class, DBMS_OUTPUT).isSelected());
		// Toggling the checkbox back and pressing OK stores true again, so the settings end as
		// they started.
		Gui.click(dialog, DBMS_OUTPUT);
		Gui.click(dialog, "OK");
		Gui.waitFor(() -> ! dialog.isShowing());
		assertTrue(new Configuration(file).getBooleanProperty(DemoApp.PROPKEY_enableDbmsOutput, false));
	}
}
