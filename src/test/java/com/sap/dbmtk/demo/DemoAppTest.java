/*
 * Checks how the program starts. The main window that Gui.app opens must have its title, three
 * menus, six tabs, a status bar and the watermark. DemoApp.main must print the right output for
 * the version, help, unknown arguments and an unrecognized option.
 */
package com.sap.dbmtk.demo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.sap.dbmtk.demo.ui.GTabbedPane;
import com.sap.dbmtk.demo.ui.StatusBar;

/**
 * Starting the program: the main window, and the command line.
 */
@Order(1)
class DemoAppTest
{
	@Test
	void startOpensTheMainWindowNotConnected() throws Exception
	{
		DemoApp app = Gui.app();
		JFrame frame = (JFrame) app.getWindow();

		assertEquals("DemoClient - Not Connected...", frame.getTitle());

		JMenuBar mb = frame.getJMenuBar();
		assertEquals("File View Tools", mb.getMenu(0).getText() + " " + mb.getMenu(1).getText() + " " + mb.getMenu(2).getText());

		GTabbedPane tabs = Gui.find(frame.getContentPane(), GTabbedPane.class);
		StringBuilder titles = new StringBuilder();
		for (int t=0; t<tabs.getTabCount(); t++)
			titles.append(tabs.getTitleAt(t)).append("|");
		assertEquals("Author|Titles|Publishers|Stores|Orders|Demo Statistics|", titles.toString());

		StatusBar statusBar = Gui.find(frame.getContentPane(), StatusBar.class);
		assertTrue(statusBar.isShowing());
		assertEquals("Not Connected...", Gui.watermarkText(app));
	}

	/**
	 * Runs main with System.out sent into a buffer and returns what main printed. The old stream
	 * is put back in finally, so a main that throws does not leave later output captured.
	 */
	private static String runMain(String... args)
	{
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			DemoApp.main(args);
		}
		finally
		{
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	void commandLinePrintsVersionHelpAndErrors()
	{
		// Only the start of the version line is fixed; the JVM part after it varies.
		assertTrue(runMain("--version").contains("DemoClient Version: 1.0.1 JVM: "));

		String help = runMain("--help");
		assertTrue(help.contains("--config <FILE>") && help.contains("--tmpConfig <FILE>") && help.contains("-h,--help"), help);

		// Plain words that are not options are listed as unknown, joined by ", ", and the usage
		// text must follow, as it must for the unrecognized option below.
		String unknown = runMain("foo", "bar");
		assertTrue(unknown.contains("Unknown options: foo, bar") && unknown.contains("usage:"), unknown);

		String bad = runMain("--bogus");
		assertTrue(bad.contains("Error: Unrecognized option: --bogus") && bad.contains("usage:"), bad);
	}
}
