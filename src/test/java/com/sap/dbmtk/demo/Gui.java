package com.sap.dbmtk.demo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.sap.dbmtk.demo.ui.ConnectionDialog;
import com.sap.dbmtk.demo.ui.GTabbedPane;

/**
 * Test support: starts the program once through its main(), connects through its connection
 * dialog, and drives the event thread and the modal dialogs with time limits.
 */
class Gui
{
	/**
	 * Each can be overridden with a system property to test against another database.
	 */
	static final String URL      = System.getProperty("dbmtk.jdbc.url",      "jdbc:mariadb://localhost:3306/dbmtk_demo");
	static final String USER     = System.getProperty("dbmtk.jdbc.user",     "dbmtk");
	static final String PASSWORD = System.getProperty("dbmtk.jdbc.password", "dbmtk");
	/**
	 * Upper limit for every wait below. A condition still false after it fails the test.
	 */
	static final int    WAIT_MS  = 20000;

	/**
	 * Set once by app(). Null means the program has not been started in this JVM.
	 */
	static File    _tmpConfig = null;

	/** Start the program through main() once, with its user settings in a temporary file */
	static synchronized DemoApp app() throws Exception
	{
		if (_tmpConfig == null)
		{
			// Only the unique name is wanted. The file is deleted so the program starts with no
			// saved settings.
			_tmpConfig = File.createTempFile("dbmtkDemo.save.", ".properties");
			_tmpConfig.delete();
			// The window may show only after main returns, hence the wait.
			DemoApp.main(new String[] {"--tmpConfig", _tmpConfig.getPath()});
			waitFor(() -> DemoApp.getInstance().getWindow().isShowing());
		}
		return DemoApp.getInstance();
	}

	/** Start the program and connect with File > Connect..., pressing OK in the dialog */
	static DemoApp connected() throws Exception
	{
		DemoApp app = app();
		if ( ! app.isConnected() )
		{
			action(DemoApp.ACTION_CONNECT);
			click(window(ConnectionDialog.class), "OK");
			waitFor(() -> app.isConnected());
			flush();
		}
		return app;
	}

	/** Run a menu action of the main window, without waiting (it may open a modal dialog) */
	static void action(String actionCmd) throws Exception
	{
		// invokeLater, not invokeAndWait: a modal dialog opened by the action would block the wait
		// until someone closed it.
		SwingUtilities.invokeLater(() -> DemoApp.getInstance().actionPerformed(new ActionEvent(DemoApp.getInstance(), 0, actionCmd)));
	}

	/** Select a tab, as the user does */
	static void selectTab(DemoApp app, String title) throws Exception
	{
		GTabbedPane tabs = find(((JFrame) app.getWindow()).getContentPane(), GTabbedPane.class);
		edt(() -> { tabs.setSelectedIndex(tabs.indexOfTab(title)); return null; });
		flush();
	}

	/** Run on the event thread and wait for it */
	static <T> T edt(Callable<T> task) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		// Exceptions from the task are carried back and rethrown on the calling thread, so the
		// test fails where it made the call.
		SwingUtilities.invokeAndWait(() -> {
			try { result.set(task.call()); }
			catch (Exception e) { error.set(e); }
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Wait until the event thread has handled what is queued, and the table selection timers have fired */
	static void flush() throws Exception
	{
		// The sleep gives the timers time to fire. The empty invokeAndWait then waits for the
		// events they queued.
		Thread.sleep(700);
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void waitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT_MS;
		while ( ! condition.getAsBoolean() )
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting");
			Thread.sleep(50);
		}
	}

	/** Wait for a window of this type to show */
	static <T extends Window> T window(Class<T> type) throws Exception
	{
		AtomicReference<T> found = new AtomicReference<T>();
		// If several windows of the type are showing, the last one listed is returned.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					found.set(type.cast(w));
			return found.get() != null;
		});
		return found.get();
	}

	/** Wait for a message box (JOptionPane), close it and return its message */
	static String message() throws Exception
	{
		AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null)
				{
					pane.set(find(w, JOptionPane.class));
					// Hidden later on the event thread, so this polling thread doesn't wait on a
					// modal box.
					SwingUtilities.invokeLater(() -> w.setVisible(false));
				}
			return pane.get() != null;
		});
		flush();
		// The message is the object given to the box, so HTML markup is included.
		return String.valueOf(pane.get().getMessage());
	}

	/** Click the button with this text, without waiting (it may open a modal dialog) */
	static void click(Container container, String text)
	{
		AbstractButton button = find(container, AbstractButton.class, text);
		if (button == null)
			throw new AssertionError("No button '" + text + "'");
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	static <T extends Component> T find(Container container, Class<T> type)
	{
		return find(container, type, null);
	}

	/** Find a component of a type, with this text when it is a button */
	static <T extends Component> T find(Container container, Class<T> type, String text)
	{
		for (Component c : container.getComponents())
		{
			// The text is only compared when the type is a button type. The search is depth first,
			// and the first match wins.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container)
			{
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A private field of the program's classes */
	@SuppressWarnings("unchecked")
	static <T> T field(Object obj, Class<?> clazz, String name) throws Exception
	{
		Field f = clazz.getDeclaredField(name);
		// Reads private fields by name, so renaming a field in the program breaks the tests at run
		// time, not at compile time.
		f.setAccessible(true);
		return (T) f.get(obj);
	}

	/** The text of the main window's watermark */
	static String watermarkText(DemoApp app) throws Exception
	{
		Object watermark = field(app, DemoApp.class, "_watermark");
		// The watermark's type is not named here, so its field is read through its run-time class.
		return field(watermark, watermark.getClass(), "_textSave");
	}

	/** A connection of the test's own, to check the database */
	static Connection jdbc() throws SQLException
	{
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	/** Change the database through a connection of the test's own */
	static void update(String sql) throws SQLException
	{
		try (Connection conn = jdbc(); Statement stmnt = conn.createStatement())
		{
			stmnt.executeUpdate(sql);
		}
	}

	/** Prepared statements the database server holds open, for all connections */
	static long preparedStatements() throws SQLException
	{
		// A server-wide count that includes other connections' statements. The value is in the
		// second column.
		try (Connection conn = jdbc(); Statement stmnt = conn.createStatement(); ResultSet rs = stmnt.executeQuery("show global status like 'Prepared_stmt_count'"))
		{
			rs.next();
			return rs.getLong(2);
		}
	}
}
