package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.AbstractComponentDecorator;
import com.sap.dbmtk.demo.ui.ConnectionDialog;
import com.sap.dbmtk.demo.ui.GTabbedPane;
import com.sap.dbmtk.demo.ui.MultiLineLabel;
import com.sap.dbmtk.demo.ui.StatusBar;
import com.sap.dbmtk.demo.utils.AseConnectionUtils;
import com.sap.dbmtk.demo.utils.Configuration;
import com.sap.dbmtk.demo.utils.DbUtils;
import com.sap.dbmtk.demo.utils.Logging;
import com.sap.dbmtk.demo.utils.StringUtil;
import com.sap.dbmtk.demo.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;

/**
 * Demo client for publications and order administration.
 * <p>
 * The interessting part here is the constructor.
 */
@SuppressWarnings("serial")
public class DemoApp
implements ActionListener, ConnectionProvider
{
	private static Logger         _logger = Logger.getLogger(DemoApp.class);
	private static DemoApp        _instance = null;
	private static final String   NOT_CONNECTED_STR = "Not Connected...";

	/**
	 * The system property APPL_NAME overrides the default name.
	 */
	public static final String    APP_NAME                  = System.getProperty("APPL_NAME", "DemoClient");

	public static final String    PROPKEY_APP_PREFIX        = "DemoClient.";
	public static final String    PROPKEY_showExtErrInfo    = PROPKEY_APP_PREFIX + "view.show.extended.error.info";
	public static final boolean   DEFAULT_showExtErrInfo    = true;
	public static final String    PROPKEY_enableDbmsOutput  = PROPKEY_APP_PREFIX + "view.enable.dbms.output";
	public static final boolean   DEFAULT_enableDbmsOutput  = true;
	public static final String    PROPKEY_connCheckTimeout  = PROPKEY_APP_PREFIX + "connection.check.timeout";
	public static final long      DEFAULT_connCheckTimeout  = 2 * 1000; // 2 sec

	public static final String    ACTION_CONNECT            = "CONNECT";
	public static final String    ACTION_DISCONNECT         = "DISCONNECT";
	public static final String    ACTION_OPEN_SQL_TRACE     = "OPEN_SQL_TRACE";
	public static final String    ACTION_SAVE_PROPS         = "SAVE_PROPS";
	public static final String    ACTION_DBMS_OUTPUT        = "DBMS_OUTPUT";
	public static final String    ACTION_OPEN_PREFERENCES   = "OPEN_PREFERENCES";
	public static final String    ACTION_EXIT               = "EXIT";
	
	// Tab Titles
	public static final String TAB_AUTHORS                  = "Author";
	public static final String TAB_TITLES                   = "Titles";
	public static final String TAB_PUBLISHERS               = "Publishers";
	public static final String TAB_STORES                   = "Stores";
	public static final String TAB_ORDERS                   = "Orders";

	public static final String TAB_STATS                    = "Demo Statistics";

	/** JDBC Connection */
	private Connection         _conn           = null;

	/** Type of connection: -1 = not connected, 1 = ASE/SQL Anywhere/IQ, 4 = other JDBC */
	private int     _connType = -1;

	/** Time of last connection check */
	private long    _connCheckLastTime = 0;
	/**
	 * Read once when the instance is created; changing the property later has no effect on a
	 * running instance.
	 */
	private long    _connCheckTimeout  = Configuration.getCombinedConfiguration().getLongProperty(PROPKEY_connCheckTimeout, DEFAULT_connCheckTimeout);

	/** A pointer to either _jframe or _jdialog depending on how we are opening the window */
	private Window  _window = null;

	/** holds the JFrame object that is the "gui" */
	private JFrame  _jframe = null;
	
	/** holds the JDialog object that is the "gui" */
	private JDialog _jdialog = null;

	/** what to start title with '... - servername' */
	private String  _titlePrefix = null;

	/** What type of Window we use */
	private WindowType _windowType = null;

	/**
	 * Get The static instance 
	 * @return the instance
	 */
	public static DemoApp getInstance()
	{
		return _instance;
	}
	
	/**
	 * Determin if we have an instance loaded
	 * @return true if we have an instance or false if not...
	 */
	public static boolean hasInstance()
	{
		// True once any constructor has run; _instance refers to the most recently constructed
		// object.
		if (_instance != null)
			return true;
		return false;
	}

	////////////////////////////////////////////////////////////
	//// Available panels
	////////////////////////////////////////////////////////////
	protected DataPanelAbstract   _authors        = null;
	protected DataPanelAbstract   _authorTitles   = null;
	protected SplitPanelAbstract  _authorsPanel   = null;
	
	protected DataPanelAbstract   _titles         = null;
	
	protected DataPanelAbstract   _publishers     = null;
	protected DataPanelAbstract   _publisherTitles = null;
	protected SplitPanelAbstract  _publishersPanel = null;
	
	protected DataPanelAbstract   _stores         = null;
	protected DataPanelAbstract   _orders         = null;
	protected DataPanelAbstract   _orderDetails   = null;
	protected SplitPanelAbstract  _ordersPanel    = null;

	protected DataPanelAbstract   _statistics     = null;
	

	///////////////////////////////////////////////////
	//// NOTE: all "connected to" variables are SET in action_connect()
	///////////////////////////////////////////////////
	
	/** Server version number */
	private int _srvVersion = 0;

	/** example: jTDS */
	private String _connectedDriverName      = null; // "jTDS"

	/** Version of the JDBC driver */
	private String _connectedDriverVersion   = null; // "jTDS Type 4 JDBC Driver for MS SQL Server and Sybase"

	/** Database product name */
	private String _connectedToProductName   = null; // "Adaptive Server Enterprise"

	/** example: Adaptive Server Enterprise/15.7.0 ESD#2/P/Sun_svr4/OS 5.10/ASE15_7/3397/32-bit/OPT/Thu Aug 18 23:25:34 2011 */
	private String _connectedToProductVersion= null; // "Adaptive Server Enterprise/15.7.0 ESD#2/P/Sun_svr4/OS 5.10/ASE15_7/3397/32-bit/OPT/Thu Aug 18 23:25:34 2011"

	/** Name of the server we are connected to */
	private String _connectedToServerName    = null;

	/** If ASE: Show configured listeners in 'master..syslisteners' */
	private String _connectedToSysListeners  = null;

	/** If ASE: Show what server charset we are using */
	private String _connectedSrvCharset      = null;

	/** If ASE: Show what server sort order we are using */
	private String _connectedSrvSortorder    = null;
	
	/** If ASE: Show what Client Charset we are using */
	private String _connectedClientCharsetId   = null;

	/** If ASE: Show what Client Charset we are using */
	private String _connectedClientCharsetName = null;
	
	/** If ASE: Show what Client Charset we are using */
	private String _connectedClientCharsetDesc = null;

	/** Info: user name */
	private String _connectedAsUser          = null;

	/** Info: URL */
	private String _connectedWithUrl         = null;

	
	/** Simple helper method for getting ProductName */
	public String getConnectedProductName()
	{
		return _connectedToProductName;
	}

	/** Simple helper method for getting if a tab is undocked or not */
	public boolean isTabUnDocked(String tabTitle)
	{
		return _tabPane.isTabUnDocked(tabTitle);
	}

	/** Simple helper method for getting if a tab is selected or not */
	public boolean isTabSelected(String tabTitle)
	{
		// tabTitle must not be null.
		return tabTitle.equals(_tabPane.getSelectedTitle(false));
	}

	/** Simple helper method for getting _window */
	public Window getWindow()
	{
		return _window;
	}
	public boolean isConnected()
	{
		if (_conn == null)
			return false;
		return true;
	}

	/** Get the Connection object, same as getConnection(false) */
	public Connection getConnection()
	throws SQLException
	{
		return getConnection(false);
	}

	/** Get the Connection object based on the last test for connection */
	@Override
	public Connection getConnection(boolean forceConnectionCheck)
	throws SQLException
	{
		if (_conn == null)
			throw new SQLException("Not Connected!");

		// The return value is ignored; only an SQLException from this call matters, and it
		// propagates to the caller.
		_conn.isClosed();

		// Check if connection is ok, at most every 'connCheckTimeout' ms unless forced
		long msSinceLastCheck = System.currentTimeMillis() - _connCheckLastTime;
		// The liveness query runs at most once per _connCheckTimeout ms unless forced. With
		// the 2000 ms default, a last check at t=10000 skips the query for a call at t=11500
		// and runs it at t=12500. Since _connCheckLastTime starts at 0, the first call after
		// startup always runs the query.
		if (forceConnectionCheck || msSinceLastCheck > _connCheckTimeout)
		{
			doDummySelect();

			// The timestamp moves only after a successful query, so a failing check is retried
			// on the very next call instead of being suppressed for the timeout period.
			_connCheckLastTime = System.currentTimeMillis();
		}

		// Return the Connection Object
		return _conn;
	}

	/** AutoCommit can be determin when the connect was done, this value WONT be updated */
	private boolean _autoCommitEnabledAtConnect = true;

	/**
	 * @return the _autoCommitEnabledAtConnect
	 */
	public boolean isAutoCommitEnabledAtConnect()
	{
		return _autoCommitEnabledAtConnect;
	}

	/** if warnings are recorded from any messageHandler, it's kept in a list which is "picked up" by the SqlStatement.execute(() */
	private List<DbMessage> _warningMessages = new ArrayList<DbMessage>();


	/**
	 * This method is called by the SqlMessageHandler (all called from SqlStatement)<br>
	 *   Or any other component that has made itself visible as a "can handler" 
	 */
	@Override
	public List<DbMessage> getWarningMessages(boolean reset) 
	{
		// With reset the caller takes ownership of the current list and later messages go into a
		// fresh one, so each message is handed out once. Without reset the returned list is the
		// live one and keeps growing.
		List<DbMessage> list = _warningMessages;

		if (reset)
			_warningMessages = new ArrayList<DbMessage>();

		return list;
	}

	/**
	 * This method is called by a SqlMessageHandler (All called from SqlStatement)<br>
	 * Or any other component that has made itself visible as a "can handler" 
	 */
	@Override
	public void addWarningMessage(DbMessage message)
	{
		_warningMessages.add(message);
	}
	private void loadProps()
	{
	}

	private void saveProps()
	{
		Configuration conf = Configuration.getInstance("USER_TEMP");
		if (conf == null)
			return;
		
		if (_windowType == WindowType.CMDLINE_JFRAME)
		{
			conf.save();
		}
	}

	/**
	 * Save Window/Dialog size and position
	 * <p>
	 * The following properties will be saved<br>
	 * <ul>
	 *    <li>DemoClient.size.width</li>
	 *    <li>DemoClient.size.height</li>
	 *    <li>DemoClient.size.pos.x</li>
	 *    <li>DemoClient.size.pos.y</li>
	 *    <li>DemoClient.splitPane.location</li>
	 * </ul>
	 */
	public void saveWinProps()
	{
		Configuration conf = Configuration.getInstance("USER_TEMP");
		if (conf == null)
			return;
		
		if (_window == null)
			return;

		conf.setProperty("DemoClient.size.width",  _window.getSize().width);
		conf.setProperty("DemoClient.size.height", _window.getSize().height);
		// Only the resolution-independent keys are written here; openTheWindow() also reads
		// resolution-specific keys, which take precedence when present.
		conf.setProperty("DemoClient.splitPane.location", _splitPane.getDividerLocation());
		
		// Avoid storing junkk if windows is NOT visible
		if (_window.isVisible())
		{
			// getLocationOnScreen() throws IllegalComponentStateException when the component is
			// not showing, so the position is read only inside the visibility check. Size and
			// divider location are stored regardless.
			conf.setProperty("DemoClient.size.pos.x",  _window.getLocationOnScreen().x);
			conf.setProperty("DemoClient.size.pos.y",  _window.getLocationOnScreen().y);
		}

		conf.save();
	}

	/**
	 * Proxy method for the _window 
	 */
	public void setSize(int width, int height)
	{
		_window.setSize(width, height);
	}

	/**
	 * Proxy method for the _window 
	 */
	public void setLocationRelativeTo(Component comp)
	{
		_window.setLocationRelativeTo(comp);
	}

	/**
	 * Proxy method for the _window 
	 */
	public void setVisible(boolean b)
	{
		_window.setVisible(b);
	}

	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String actionCmd = e.getActionCommand();
		_logger.debug("ACTION '"+actionCmd+"'.");
		
		if (ACTION_CONNECT.equals(actionCmd))
			action_connect(e);
		
		if (ACTION_DISCONNECT.equals(actionCmd))
			action_disconnect(e);
		
		if (ACTION_EXIT.equals(actionCmd))
			action_exit(e);
		
		if (ACTION_OPEN_SQL_TRACE.equals(actionCmd))
			action_sqlTrace(e);
		
		if (ACTION_SAVE_PROPS.equals(actionCmd))
			saveProps();
		
		if (ACTION_DBMS_OUTPUT.equals(actionCmd))
			action_dbmsOutput();
		
		if (ACTION_OPEN_PREFERENCES.equals(actionCmd))
			action_openPreferences(e);

		
		
		setComponentVisibility();
		
		setWatermark();
	}

	/**
	 * Refresh the StatusBar
	 * <p>
	 * MUST BE DONE in AWT-Thread or SWING-Thread...
	 */
	public void refreshStatusBar()
	{
		// If NOT connected....
		if (_conn == null)
		{
			// With no connection the full disconnect path runs, so panels, title and status bar
			// are reset, not just the status bar.
			onLostConnection();
			return;
		}

		// Try to see if the connection is valid, if not bail out
		try 
		{
			_conn.isClosed();
			doDummySelect();

			// ASE and SQL Server: get transaction state information
			if (DbUtils.isProductName(_connectedToProductName, "Adaptive Server Enterprise", "Microsoft SQL Server") )
			{
				// Transaction state is requested only for the first of the two products matched
				// above; the other still gets its connection state info, without it.
				boolean getTranState = DbUtils.isProductName(_connectedToProductName, "Adaptive Server Enterprise");
				_aseConnectionStateInfo = AseConnectionUtils.getAseConnectionStateInfo(_conn, getTranState);
				_statusBar.setAseConnectionStateInfo(_aseConnectionStateInfo);
			}
			else if (DbUtils.isProductName(_connectedToProductName, "Replication Server"))
			{
				// A Replication Server do not have 2PC or @@trancount, currently we just do nothing here!
			}
			else
			{
				_jdbcConnectionStateInfo = DbUtils.getJdbcConnectionStateInfo(_conn);
				_statusBar.setJdbcConnectionStateInfo(_jdbcConnectionStateInfo);
			}
		} 
		catch (SQLException ex) 
		{ 
			// Closing and clearing _conn makes isConnected() false, makes getConnection() throw, and
			// sends the next refresh through onLostConnection(), which resets the panels and the title.
			close(); // Force reconnect 
		}
		
		setWatermark();
	}

	private void setSrvInTitle(String srvStr)
	{
		String title = _titlePrefix;
		if (srvStr != null)
			title = title + " - " + srvStr;

		if (_jframe != null)
			_jframe.setTitle(title);

		if (_jdialog != null)
			_jdialog.setTitle(title);
	}

	// Connection Info Labels
	private StatusBar  _statusBar  = new StatusBar();
	private JLabel        _dbms_lbl  = new JLabel(" DBMS: ");
	private MultiLineLabel _dbms_txt  = new MultiLineLabel(NOT_CONNECTED_STR);
	
	private JSplitPane _splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	private GTabbedPane _tabPane = null;
	
	private JPanel _mainPane = new JPanel(new MigLayout("insets 0 0 0 0"));
	private JPanel _baseDemoPanel = null;

	private JButton _connect_but  = SwingUtils.makeToolbarButton(Version.class, "connect_16.png", ACTION_CONNECT,    this, "Connect to a DBMS", "Connect");
	private JButton _disconnect_but = SwingUtils.makeToolbarButton(Version.class, "disconnect_16.png", ACTION_DISCONNECT, this, "Close the DBMS Connection", "Disconnect");

	private JMenuBar _main_mb = new JMenuBar();
	
	private JToolBar              _toolbar = new JToolBar();

	private JMenu     _file_m         = new JMenu("File");
	private JMenuItem _connect_mi     = new JMenuItem("Connect...");
	private JMenuItem _disconnect_mi  = new JMenuItem("Disconnect");
	private JMenuItem _exit_mi        = new JMenuItem("Exit");

	private JMenu     _view_m         = new JMenu("View");
	private JMenuItem _sqlTrace_mi    = new JMenuItem("SQL Trace...");
	private JMenuItem _preferences_mi = new JMenuItem("Preferences...");

	private JMenu     _tools_m          = new JMenu("Tools");
	private JMenuItem _toolDummy_mi = new JMenuItem("Dummy entry");

	private Watermark _watermark = null;
	
	/** object for ASE Server Status */
	private AseConnectionUtils.ConnectionStateInfo _aseConnectionStateInfo = null;

	private DbUtils.JdbcConnectionStateInfo _jdbcConnectionStateInfo = null;


	/**
	 * This is used when we want to show the application as a JFrame (which the startup code is in main())<br>
	 * Probably started from the command line<br>
	 */
	public DemoApp(CommandLine cmd) throws Exception
	{
		Version.setAppName(APP_NAME);
		
		// STATIC/global Configuration for entire application
		File appStoreDir = new File(Version.APP_STORE_DIR);
		// A failed mkdir is not reported; only a successful creation prints a message.
		if ( ! appStoreDir.exists() )
		{
			if (appStoreDir.mkdir())
				System.out.println("Creating directory '" + appStoreDir + "' to hold various files for " + Version.getAppName());
		}
		
		// Both file names can be overridden with system properties.
		String CONFIG_FILE_NAME     = System.getProperty("CONFIG_FILE_NAME",     "dbmtkDemo.properties");
		String TMP_CONFIG_FILE_NAME = System.getProperty("TMP_CONFIG_FILE_NAME", "dbmtkDemo.save.properties");

		// Default application properties file
		String APP_HOME = System.getProperty("APP_HOME");
		String defaultPropsFile =    APP_HOME != null ?    APP_HOME + File.separator + CONFIG_FILE_NAME     : CONFIG_FILE_NAME;
		String defaultTmpPropsFile = Version.APP_STORE_DIR != null ? Version.APP_STORE_DIR + File.separator + TMP_CONFIG_FILE_NAME : TMP_CONFIG_FILE_NAME;
		
		// But if it exists in the application store directory: always pickup that one
		String filename = Version.APP_STORE_DIR + File.separator + CONFIG_FILE_NAME;
		if (new File(filename).exists())
			defaultPropsFile = filename;

		// Precedence for the main properties file: the "config" option, then CONFIG_FILE_NAME in
		// APP_STORE_DIR if that file exists, then in APP_HOME, then the bare name resolved against
		// the working directory. The temp file defaults to APP_STORE_DIR unless "tmpConfig" is
		// given.
		String propFile    = cmd.getOptionValue("config",    defaultPropsFile);
		String tmpPropFile = cmd.getOptionValue("tmpConfig", defaultTmpPropsFile);

		// Create a temporary Configuration, which will be persistent between runs
		Configuration appSaveProps = new Configuration(tmpPropFile);
		// USER_TEMP must be registered before the window is built: saveProps() and saveWinProps()
		// look it up by this name and do nothing when it is missing.
		Configuration.setInstance("USER_TEMP", appSaveProps);

		// Set the order of which Configuration Object to be searched
		Configuration.setSearchOrder("USER_TEMP");

		// Initialize logging
		Logging.init(null, propFile);
		_logger.info("Storage file for properties are '"+Configuration.getInstance("USER_TEMP").getFilename()+"'.");

		// Use the system look and feel
		try 
		{ 
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
		}
		catch (Exception e) { e.printStackTrace(); }

		// Constructing the window also sets the static _instance, so getInstance() returns this
		// object from here on.
		DemoApp demoApp = new DemoApp(WindowType.CMDLINE_JFRAME);

		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				_logger.debug("----Start Shutdown Hook");

				// Nothing

				_logger.debug("----End Shutdown Hook");
			}
		});

		// Allow some Main Frame to construct
		Thread.sleep(2500);
		
		demoApp.openTheWindow();
	}

	/**
	 * Open a window
	 * @param winType
	 */
	public DemoApp(WindowType winType)
	{
		// Set first, so anything reaching getInstance() while the panels below are being built
		// already sees this object.
		_instance = this;
		
		_windowType = winType;

		if ( winType == WindowType.CMDLINE_JFRAME )
		{
			// Instance variable
			_titlePrefix = Version.getAppName();

			// This is the "window" for this application
			_jframe = new JFrame(_titlePrefix);
			// Only the command-line variant ends the JVM when its frame closes; the JFRAME and
			// dialog variants leave that to whoever created them.
			_jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			_window = _jframe;
		}
		if ( winType == WindowType.JFRAME )
		{
			// Instance variable
			_titlePrefix = Version.getAppName();

			// This is the "window" for this application
			_jframe = new JFrame(_titlePrefix);
			_window = _jframe;
		}
		if ( winType == WindowType.JDIALOG )
		{
			// Instance variable
			_titlePrefix = Version.getAppName();

			// This is the "window" for this application
			_jdialog = new JDialog((Dialog)null, _titlePrefix);
			_window = _jdialog;
		}
		if ( winType == WindowType.JDIALOG_MODAL )
		{
			// Instance variable
			_titlePrefix = Version.getAppName();

			// This is the "window" for this application
			_jdialog = new JDialog((Dialog)null, _titlePrefix, true);
			_window = _jdialog;
		}
		// Reached only when winType is null or a value not handled above, since every branch sets
		// _window.
		if (_window == null)
			throw new RuntimeException("_window is null, this should never happen.");

		_sqlTrace_mi.setToolTipText("Open a 'trace' window where you can se what SQL Statements taht has been executed.");   
		
		// Menu and toolbar is only used when started from the command line
		if ( winType == WindowType.CMDLINE_JFRAME )
		{
			_jframe.setJMenuBar(_main_mb);

			_main_mb.add(_file_m);
			_main_mb.add(_view_m);
			_main_mb.add(_tools_m);

			_file_m.add(_connect_mi);
			_file_m.add(_disconnect_mi);
			_file_m.addSeparator();
			_file_m.add(_exit_mi);
			_file_m.setMnemonic(KeyEvent.VK_F);
			
			_view_m.add(_sqlTrace_mi);
			_view_m.add(_preferences_mi);
			
			_tools_m.add(_toolDummy_mi);
			_toolDummy_mi.setVisible(false);

			_tools_m.setMnemonic(KeyEvent.VK_T);

			// The accelerator is Shift plus the platform menu shortcut key.
			_connect_mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
			_disconnect_mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | ActionEvent.SHIFT_MASK));
			
			// Set size, border, image, action listener etc
			_toolbar.setLayout(new MigLayout("insets 0 0 0 3", "", ""));
			JLabel  sapIcon     = new JLabel("Publications & Order Administration ", 
					SwingUtils.readImageIcon(DemoApp.class, "images/sap_16x32.png"), SwingConstants.LEFT);
			sapIcon.setFont(new Font(Font.DIALOG, Font.BOLD, 16));
			// createTopRightLogo() returns null when no logo file is found; the label then shows
			// nothing.
			JLabel  dbmtkIcon   = new JLabel(createTopRightLogo());
			
			_toolbar.add(_connect_but, "");
			_toolbar.add(_disconnect_but, "");
			_toolbar.add(new JSeparator(SwingConstants.VERTICAL), "grow");
			_toolbar.add(sapIcon, "");
			_toolbar.add(new JLabel(), "growx, pushx");
			_toolbar.add(dbmtkIcon, "");
			
			_connect_mi.setIcon(    SwingUtils.readImageIcon(Version.class, "images/connect_16.png"));
			_disconnect_mi.setIcon( SwingUtils.readImageIcon(Version.class, "images/disconnect_16.png"));
			_exit_mi.setIcon(       SwingUtils.readImageIcon(Version.class, "images/close.gif"));
			
			_connect_mi   .setActionCommand(ACTION_CONNECT);
			_disconnect_mi.setActionCommand(ACTION_DISCONNECT);
			_exit_mi      .setActionCommand(ACTION_EXIT);
			
			_sqlTrace_mi  .setActionCommand(ACTION_OPEN_SQL_TRACE);
			_preferences_mi.setActionCommand(ACTION_OPEN_PREFERENCES);
			
			_connect_mi.addActionListener(this);
			_disconnect_mi.addActionListener(this);
			_exit_mi.addActionListener(this);
			_sqlTrace_mi.addActionListener(this);
			_preferences_mi.addActionListener(this);
		}

		// Set the ICON
		ImageIcon AppIcon16 = createIconWindow16();
		ImageIcon AppIcon32 = createIconWindow32();
		ArrayList<Image> iconList = new ArrayList<Image>();
		// Icons that could not be loaded are left out; an empty list is passed if both are
		// missing.
		if (AppIcon16 != null)
			iconList.add( AppIcon16.getImage() );
		if (AppIcon32 != null)
			iconList.add( AppIcon32.getImage() );
		_window.setIconImages(iconList);
		
		// Exactly one of _jframe and _jdialog is set here, because the check on _window above
		// passed.
		Container contentPane = (_jframe != null) ? _jframe.getContentPane() : _jdialog.getContentPane();

		contentPane.setLayout(new BorderLayout());

	////////////////////////////////////////////////////////////////////
	// Create all available panels
	////////////////////////////////////////////////////////////////////
	_baseDemoPanel = createBaseDemoPane();
	// The watermark anchor must exist before setWatermark(); until then setWatermarkText() does
	// nothing.
	setWatermarkAnchor(_baseDemoPanel);
	setWatermark();
	
	////////////////////////////////////////////////////////////////////
	// Add panels to the "main" panel
	////////////////////////////////////////////////////////////////////
	if ( winType == WindowType.CMDLINE_JFRAME )
		contentPane.add(_toolbar, BorderLayout.NORTH);
	contentPane.add(_mainPane);

	_baseDemoPanel.setMinimumSize(new Dimension(300, 100));
	_mainPane.add(_baseDemoPanel, "dock center");
	
	_mainPane.add(_statusBar, "dock south");
	
	// Do not show initially (wait until we Connect to something)
	_statusBar.setVisibleAtLineCol(false);	

	// Load properties
	loadProps();

	// Initially some components will NOT be visible
	setComponentVisibility();

	_window.addWindowListener(new WindowAdapter()
	{
		@Override
		public void windowClosing(WindowEvent e)
		{
			// Settings are stored before the connection is closed; for the command-line frame
			// EXIT_ON_CLOSE ends the JVM only after this listener has run.
			saveProps();
			saveWinProps();
			close();
		}
		@Override
		public void windowActivated  (WindowEvent e) {super.windowActivated(e);}
		@Override
		public void windowDeactivated(WindowEvent e) {super.windowDeactivated(e);}
	});
	} // end: constructor


	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	////// START: various Image Icon getters
	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	private ImageIcon createTopRightLogo()
	{
		try 
		{
			String appDemoHome = System.getProperty("DBMTK_DEMO_HOME");
			// The logo is looked up under DBMTK_DEMO_HOME/lib, or ./lib relative to the working
			// directory when that property is unset; a missing file means no logo.
			String iconFilename = appDemoHome != null ? appDemoHome + "/lib/dbmtk_logo_16.png" : "./lib/dbmtk_logo_16.png";
			File f = new File(iconFilename);
			if ( ! f.exists() )
			{
				_logger.info("No top right corner logo will be displayed: Can't find the file '" + f + "'.");
				return null;
			}

			URL url = f.toURI().toURL();
    		return new ImageIcon(Toolkit.getDefaultToolkit().getImage(url));
		}
		catch (MalformedURLException e) 
		{
			_logger.info("No top right corner logo will be displayed: Caught: " + e);
			return null;
		}
	}
	private ImageIcon createIconWindow16()
	{
		// The classpath image is the fallback when no override file exists under
		// DBMTK_DEMO_HOME/lib or ./lib.
		ImageIcon defaultIcon = SwingUtils.readImageIcon(DemoApp.class, "images/dbmtk_demo_window_16.png");
		
		try 
		{
			String appDemoHome = System.getProperty("DBMTK_DEMO_HOME");
			String iconFilename = appDemoHome != null ? appDemoHome + "/lib/dbmtk_demo_window_16.png" : "./lib/dbmtk_demo_window_16.png";
			File f = new File(iconFilename);
			if ( ! f.exists() )
			{
				_logger.info("Using default window-16x16 icon. Can't find the file '" + f + "'.");
				return defaultIcon;
			}

			URL url = f.toURI().toURL();
    		return new ImageIcon(Toolkit.getDefaultToolkit().getImage(url));
		}
		catch (MalformedURLException e) 
		{
			_logger.info("Using default window-16x16 icon. Caught: " + e);
			return defaultIcon;
		}
	}
	private ImageIcon createIconWindow32()
	{
		// Same lookup as the 16x16 icon, for the 32x32 size.
		ImageIcon defaultIcon = SwingUtils.readImageIcon(DemoApp.class, "images/dbmtk_demo_window_32.png");
		
		try 
		{
			String appDemoHome = System.getProperty("DBMTK_DEMO_HOME");
			String iconFilename = appDemoHome != null ? appDemoHome + "/lib/dbmtk_demo_window_32.png" : "./lib/dbmtk_demo_window_32.png";
			File f = new File(iconFilename);
			if ( ! f.exists() )
			{
				_logger.info("Using default window-32x32 icon. Can't find the file '" + f + "'.");
				return defaultIcon;
			}

			URL url = f.toURI().toURL();
    		return new ImageIcon(Toolkit.getDefaultToolkit().getImage(url));
		}
		catch (MalformedURLException e) 
		{
			_logger.info("Using default window-32x32 icon. Caught: " + e);
			return defaultIcon;
		}
	}
	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////
	////// END: various Image Icon getters
	////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////

	
	private JPanel createBaseDemoPane()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("insets 0 0 0 0", "", ""));
		
		_dbms_lbl.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
		_dbms_txt.setFont(new Font(Font.DIALOG, Font.BOLD, 14));

		panel.add(createTabPane(), "grow, push, wrap");
		panel.add(_dbms_lbl, "split");
		panel.add(_dbms_txt,   "growx, pushx, wrap");

		return panel;
	}

	private GTabbedPane createTabPane()
	{
		_tabPane = new GTabbedPane();

		// Create various icons from a file...
		ImageIcon authors_ico    = SwingUtils.readImageIcon(DemoApp.class, "images/author_16.gif");
		ImageIcon titles_ico     = SwingUtils.readImageIcon(DemoApp.class, "images/book_16.png");
		ImageIcon publishers_ico = SwingUtils.readImageIcon(DemoApp.class, "images/publisher_16.png");
		ImageIcon stores_ico     = SwingUtils.readImageIcon(DemoApp.class, "images/store_16.png");
		ImageIcon orders_ico     = SwingUtils.readImageIcon(DemoApp.class, "images/order_16.png");
		ImageIcon stats_ico      = SwingUtils.readImageIcon(DemoApp.class, "images/stats_16.png");

		// Create Panels/Tabs
		_authors        = new DataPanelAuthors(this);
		_authorTitles   = new DataPanelAuthorTitles(this);
		_authorsPanel   = new SplitPanelAbstract(this, TAB_AUTHORS,    _authors,    _authorTitles);
		
		_titles         = new DataPanelTitles(this);
		
		_publishers     = new DataPanelPublishers(this);
		_publisherTitles= new DataPanelPublisherTitles(this);
		_publishersPanel= new SplitPanelAbstract(this, TAB_PUBLISHERS, _publishers, _publisherTitles);
		
		_stores         = new DataPanelStores(this);

		_orders         = new DataPanelOrders(this);
		_orderDetails   = new DataPanelOrderDetails(this);
		_ordersPanel    = new SplitPanelAbstract(this, TAB_ORDERS,     _orders,     _orderDetails);

		_statistics     = new DataPanelStatistics(this);

		// Child & Parent NAV-Lists
		_authors   .addChildTableSelectionListener(_titles);
		// The titles panel listens to both the authors and the publishers tables.
		_publishers.addChildTableSelectionListener(_titles);

		// Add all the tabs
		_tabPane.addTab(TAB_AUTHORS,    authors_ico,    _authorsPanel);
		_tabPane.addTab(TAB_TITLES,     titles_ico,     _titles);
		_tabPane.addTab(TAB_PUBLISHERS, publishers_ico, _publishersPanel);
		_tabPane.addTab(TAB_STORES,     stores_ico,     _stores);
		_tabPane.addTab(TAB_ORDERS,     orders_ico,     _ordersPanel);
		
		_tabPane.addTab(TAB_STATS,      stats_ico,      _statistics);

		// Add a listener to the Tabbed Pane. 
		// When we got to certain tabs refresh them
		_tabPane.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				String tabName = _tabPane.getSelectedTitle(false);

				// Dispatch is by title, so the TAB_ constants must stay unique and match the
				// titles passed to addTab().
				if      (TAB_AUTHORS.equals(tabName))
					_authorsPanel.onTabSelected();
				else if (TAB_TITLES.equals(tabName))
					_titles.onTabSelected();
				else if (TAB_PUBLISHERS.equals(tabName))
					_publishersPanel.onTabSelected();
				else if (TAB_STORES.equals(tabName))
					_stores.onTabSelected();
				else if (TAB_ORDERS.equals(tabName))
					_ordersPanel.onTabSelected();
				else if (TAB_STATS.equals(tabName))
					_statistics.onTabSelected();
			}
		});

		return _tabPane;
	}

	/**
	 * Action: Connect was pressed
	 */
	private void action_connect(ActionEvent e)
	{
		// Reset various "connected to" variables
		_srvVersion                   = 0;
		_connectedDriverName          = null;
		_connectedDriverVersion       = null;
		_connectedToProductName       = null;
		_connectedToProductVersion    = null;
		_connectedToServerName        = null;
		_connectedSrvCharset          = null;
		_connectedSrvSortorder        = null;
		_connectedAsUser              = null;
		_connectedWithUrl             = null;
		
		ConnectionDialog connDialog = new ConnectionDialog(_jframe);
		connDialog.setVisible(true);
		connDialog.dispose();
		// A type of 0 means the dialog was cancelled; the previous connection details have already
		// been cleared above.
		int connType = connDialog.getConnectionType();
		
		// Did we hit cancel, then get out of here.
		if (connType == ConnectionDialog.CANCEL_CONN)
			return;
		
		// Get some information about: driver, version, host, etc
		try
		{
			// Failures while collecting this descriptive information are only logged; the
			// connection is still taken from the dialog below.
			_srvVersion                  = 0;
			_connectedDriverName         = connDialog.getDriverName();
			_connectedDriverVersion      = connDialog.getDriverVersion();
			_connectedToProductName      = connDialog.getDatabaseProductName();
			_connectedToProductVersion   = connDialog.getDatabaseProductVersion();
			_connectedToServerName       = connDialog.getDatabaseServerName();
			_connectedSrvCharset         = null;
			_connectedSrvSortorder       = null;
			_connectedAsUser             = connDialog.getUsername();
			_connectedWithUrl            = connDialog.getUrl();

			// Get SQL-Server Version
			if (DbUtils.isProductName(_connectedToProductName, "Adaptive Server Enterprise"))
			{
				_connectedToProductVersion = AseConnectionUtils.getAseVersionStr(connDialog.getConnection());
			}
			if (DbUtils.isProductName(_connectedToProductName, "HDB"))
			{
				_connectedToProductVersion = "SAP HANA, Version: " + _connectedToProductVersion;
			}

			// Replace all newlines with a space ... so it's not *that* high status bar
			String displayStr = _connectedToProductVersion.replace("\n", " ");
			_dbms_txt.setText(displayStr);
			
			_logger.info("Connected to DatabaseProductName='" + _connectedToProductName + "', DatabaseProductVersion='" + _connectedToProductVersion + "', DatabaseServerName='" + _connectedToServerName + "' with Username='" + _connectedAsUser + "', toURL='" + _connectedWithUrl + "', using Driver='" + _connectedDriverName + "', DriverVersion='" + _connectedDriverVersion + "'.");
		}
		catch (Throwable ex)
		{
			if (_logger.isDebugEnabled())
				_logger.warn("Problems getting DatabaseProductName, DatabaseProductVersion, DatabaseServerName or Username. Caught: "+ex, ex);
			else
				_logger.warn("Problems getting DatabaseProductName, DatabaseProductVersion, DatabaseServerName or Username. Caught: "+ex);
		}

		_conn = connDialog.getConnection();

		// -1 marks the version as unknown; only the first product branch replaces it with a number
		// read from the server.
		_srvVersion = -1;

		if (connDialog.isDatabaseProduct("Adaptive Server Enterprise"))
		{
			_connType = 1;

			_srvVersion = AseConnectionUtils.getAseVersionNumber(_conn);

			_connectedToSysListeners = "Sorry you need 'sa_role' to query master..syslisteners";
			// Listener details need sa_role; without it the placeholder text above is what the
			// status bar shows.
			if (AseConnectionUtils.hasRole(_conn, "sa_role"))
				_connectedToSysListeners = AseConnectionUtils.getListeners(_conn, false, false, _window);
			
			_connectedSrvCharset = AseConnectionUtils.getAseCharset(_conn);
			_connectedSrvSortorder = AseConnectionUtils.getAseSortorder(_conn);
			_connectedClientCharsetId   = AseConnectionUtils.getClientCharsetId(_conn);
			_connectedClientCharsetName = AseConnectionUtils.getClientCharsetName(_conn);
			_connectedClientCharsetDesc = AseConnectionUtils.getClientCharsetDesc(_conn);

			// Get transaction state etc
			_aseConnectionStateInfo = AseConnectionUtils.getAseConnectionStateInfo(_conn, true);
			_statusBar.setAseConnectionStateInfo(_aseConnectionStateInfo);
			
			// Set to watermark if in transaction... note this might be removed next "refresh" if the check is enabled
			setWatermark();
		}
		else if (connDialog.isDatabaseProduct("SQL Anywhere"))
		{
			_connType = 1;

			_connectedSrvCharset = AseConnectionUtils.getAsaCharset(_conn);
			_connectedSrvSortorder = AseConnectionUtils.getAsaSortorder(_conn);

			_jdbcConnectionStateInfo = DbUtils.getJdbcConnectionStateInfo(_conn);
			_statusBar.setJdbcConnectionStateInfo(_jdbcConnectionStateInfo);
			
			_logger.info("Connected to SQL Anywhere version '"+_srvVersion+"'.");
		}
		else if (connDialog.isDatabaseProduct("Sybase IQ"))
		{
			_connType = 1;

			_connectedSrvCharset = AseConnectionUtils.getAsaCharset(_conn);
			_connectedSrvSortorder = AseConnectionUtils.getAsaSortorder(_conn);

			_jdbcConnectionStateInfo = DbUtils.getJdbcConnectionStateInfo(_conn);
			_statusBar.setJdbcConnectionStateInfo(_jdbcConnectionStateInfo);

			_logger.info("Connected to Sybase IQ version '"+_srvVersion+"'.");
		}
		else
		{
			_connType = ConnectionDialog.JDBC_CONN;
			if ( DbUtils.isProductName(_connectedToProductName, "HDB") )
			{
				_connType = ConnectionDialog.JDBC_CONN;
				_connectedSrvCharset = "UTF8"; // HANA seems to always be in this character set
				_connectedSrvSortorder = "BINARY"; // HANA seems to use this ??? 
			}
			else if ( DbUtils.isProductName(_connectedToProductName, "Oracle") )
			{
				_connType = ConnectionDialog.JDBC_CONN;
				_connectedSrvCharset = DbUtils.getOracleCharset(_conn);
				_connectedSrvSortorder = DbUtils.getOracleSortorder(_conn);
			}
			else if ( DbUtils.isProductName(_connectedToProductName, "Microsoft SQL Server") )
			{
				_connType = ConnectionDialog.JDBC_CONN;
			}
			else if ( DbUtils.isProductName(_connectedToProductName, "DB2/Linux") )
			{
				_connType = ConnectionDialog.JDBC_CONN;
				_connectedSrvCharset = DbUtils.getDb2Charset(_conn);
				_connectedSrvSortorder = DbUtils.getDb2Sortorder(_conn);
			}
		}
		
		// Get transaction state etc
		if (DbUtils.isProductName(_connectedToProductName, "Microsoft SQL Server"))
		{
			// This runs for every product after the branches above, so every connection except the
			// one matched here also gets the generic JDBC state info, overwriting any set in its
			// branch.
			_aseConnectionStateInfo = AseConnectionUtils.getAseConnectionStateInfo(_conn, false);
			_statusBar.setAseConnectionStateInfo(_aseConnectionStateInfo);
		}
		else
		{
			_jdbcConnectionStateInfo = DbUtils.getJdbcConnectionStateInfo(_conn);
			_statusBar.setJdbcConnectionStateInfo(_jdbcConnectionStateInfo);
		}

		try
		{
			// If this read fails the value from the previous connection is kept; on a first
			// connect that is the initial true.
			_autoCommitEnabledAtConnect = DbUtils.getAutoCommit(_conn, _connectedToProductName);
			_logger.info("AutoCommit="+_autoCommitEnabledAtConnect+". This is the initial state of AutoCommit fetched from the server.");
		}
        catch (SQLException ex)	
        {
        	_logger.warn("Problems getting AutoCommit mode. I will asume that AutoCommit=true, which is the default in JDBC. Caught: "+ex); 
        }
				
		
		// enable/disable dbms output on server
		action_dbmsOutput();

		// Change a few GUI components on the below...
		onConnect();

		// Visibility and watermark are refreshed after onConnect(), so title and status bar are
		// built from the fields filled in above.
		setComponentVisibility();
		
		setWatermark();
	}

	/**
	 * Enable/disable DBMS Output on the server, depending on the configuration
	 */
	private void action_dbmsOutput()
	{
		if (isConnected())
		{
			try 
			{
				// Read on every call, so a change made in the preferences dialog applies at once.
				boolean onOff = Configuration.getCombinedConfiguration().getBooleanProperty(PROPKEY_enableDbmsOutput, DEFAULT_enableDbmsOutput);
				SqlStatement.dbmsOutput(getConnection(), onOff);
			}
			catch (SQLException e) 
			{
				_logger.error("Enable/disabe DBMS Output: Caught: "+e);
			}
		}
		// Properties are saved regardless of the connection state.
		saveProps();
	}

	/**
	 * Enable/Disable all GUI components depending on the connection state 
	 */
	private void setComponentVisibility()
	{
		SwingUtils.hideMenuIfNoneIsVisible(_view_m);
		SwingUtils.hideMenuIfNoneIsVisible(_tools_m);

		// With no usable connection only Connect is enabled and the title shows NOT_CONNECTED_STR.
		if (!AseConnectionUtils.isConnectionOk(_conn, false, null))
		{
			_connect_mi.setEnabled(true);
			_connect_but.setEnabled(true);

			_disconnect_mi.setEnabled(false);
			_disconnect_but.setEnabled(false);

			setSrvInTitle(NOT_CONNECTED_STR);

			// Hide the status bar
			_statusBar.setNotConnected();

			return;
		}

		_connect_mi.setEnabled(false);
		_connect_but.setEnabled(false);

		_disconnect_mi.setEnabled(true);
		_disconnect_but.setEnabled(true);

		// Type 1 shows the server name in the title and status bar; JDBC_CONN shows the JDBC URL
		// instead.
		if (_connType == 1)
		{
			String srvStr = _connectedToServerName;

			setSrvInTitle(srvStr);

			// fill up the status bar with information
			StatusBar.ServerInfo srvInfo = new StatusBar.ServerInfo(srvStr, _connectedToProductName, _connectedToProductVersion, _connectedToServerName, _connectedAsUser, _connectedWithUrl, _connectedToSysListeners, _connectedSrvCharset, _connectedSrvSortorder, _connectedClientCharsetId, _connectedClientCharsetName, _connectedClientCharsetDesc);
			_statusBar.setServerInfo(srvInfo);
		}

		if (_connType == ConnectionDialog.JDBC_CONN)
		{
			setSrvInTitle(_connectedWithUrl);

			// fill up the status bar with information
			StatusBar.ServerInfo srvInfo = new StatusBar.ServerInfo(_connectedWithUrl, _connectedToProductName, _connectedToProductVersion, _connectedToServerName, _connectedAsUser, _connectedWithUrl, _connectedToSysListeners, _connectedSrvCharset, _connectedSrvSortorder, _connectedClientCharsetId, _connectedClientCharsetName, _connectedClientCharsetDesc);
			_statusBar.setServerInfo(srvInfo);
		}
		
		SwingUtils.hideMenuIfNoneIsVisible(_view_m);
		SwingUtils.hideMenuIfNoneIsVisible(_tools_m);
	}


	/**
	 * Action: Disconnect was pressed 
	 */
	private void action_disconnect(ActionEvent e)
	{
		// Window size and position are saved on every disconnect, not only on exit.
		saveWinProps();
		
		_srvVersion             = 0;
		_connectedDriverName    = null;
		_connectedDriverVersion = null;
		_connectedToProductName = null;
		_connectedToProductVersion = null;
		_connectedToServerName  = null;
		_connectedAsUser        = null;
		_connectedWithUrl       = null;
		_connectedToSysListeners = null;
		_connectedSrvCharset     = null;
		_connectedSrvSortorder   = null;
		_connectedClientCharsetId = null;
		_connectedClientCharsetName = null;
		_connectedClientCharsetDesc = null;

		_dbms_txt.setText(NOT_CONNECTED_STR);

		// initially dissable various components
		onDisconnect();

		if (_conn != null)
		{
			try
			{
				// A null server string leaves only the title prefix.
				setSrvInTitle(null);

				// Hide the status bar
				_statusBar.setNotConnected();
				
				Connection tmpConn = _conn;
				// _conn is cleared before close(), so the application counts as disconnected even
				// if close() throws.
				_conn = null;

				_connType = -1;

				// Close connection
				tmpConn.close();
			}
			catch (SQLException ex)
			{
				_logger.error("Problems closing database connection.", ex);
			}
		}
	}

	/**
	 * Action: Exit was pressed 
	 */
	private void action_exit(ActionEvent e)
	{
		// Sends WINDOW_CLOSING instead of exiting directly, so Exit takes the same save-and-close
		// path as the window's close button. _jframe is set here because the Exit item exists only
		// in the command-line frame.
		_jframe.dispatchEvent(new WindowEvent(_jframe, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Action: trace
	 */
	private void action_sqlTrace(ActionEvent e)
	{
		SqlTraceWindow.getInstance().open();
	}
	
	/**
	 * Action: open preferences
	 */
	private void action_openPreferences(ActionEvent e)
	{
		PreferencesDialog pref = new PreferencesDialog(getWindow());
		pref.setVisible(true);
		// DBMS output is re-applied only when the dialog was confirmed with OK.
		if (pref.wasOkPressed())
		{
			action_dbmsOutput();
		}
	}

	/**
	 * Open the Window using the size and position stored in the Configuration,
	 * or in the center of the screen if no position is stored
	 */
	public void openTheWindow()
	{
		Configuration conf = Configuration.getCombinedConfiguration();

		if (_window == null)
			return;
			
		String  screenResStr = SwingUtils.getScreenResulutionAsString();

		//
		// First: reset the values to code defaults
		//
		int width  = 1170;
		int height = 800;
		// -1 means no stored position or divider location; openTheWindow(int...) then centers the
		// window and leaves the divider alone.
		int winPosX = -1;
		int winPosY = -1;
		int divLoc = -1;

		//
		// Second: get NON screen resolution depended value: which has been overridden by Configuration
		//
		width  = conf.getIntProperty("DemoClient.size.width", width); // get default value if not found
		height = conf.getIntProperty("DemoClient.size.height", height); // get default value if not found
		winPosX  = conf.getIntProperty("DemoClient.size.pos.x", winPosX); // get default value if not found
		winPosY  = conf.getIntProperty("DemoClient.size.pos.y", winPosY); // get default value if not found
		divLoc = conf.getIntProperty("DemoClient.splitPane.location", divLoc); // get default value if not found

		//
		// Third: get screen resolution depended value: which has been overridden by Configuration
		//
		width  = conf.getIntProperty("DemoClient."+screenResStr+".size.width",  width);  // get default value if not found
		// Resolution-specific keys are read last, so they override the general ones; the key
		// embeds the string from SwingUtils.getScreenResulutionAsString().
		height = conf.getIntProperty("DemoClient."+screenResStr+".size.height", height); // get default value if not found
		winPosX  = conf.getIntProperty("DemoClient."+screenResStr+".size.pos.x", winPosX); // get default value if not found
		winPosY  = conf.getIntProperty("DemoClient."+screenResStr+".size.pos.y", winPosY); // get default value if not found
		divLoc = conf.getIntProperty("DemoClient."+screenResStr+".splitPane.location", divLoc); // get default value if not found

		openTheWindow(width, height, winPosX, winPosY, divLoc);
	}

	public void openTheWindow(int width, int height, int winPosX, int winPosY, int dividerLocation)
	{
		// A negative width or height keeps the window's current size.
		if (width >= 0 && height >= 0)
		{
			_window.setSize(width, height);
		}

		// Open the window in the center of the screen, or at the last known position
		if ( winPosX == -1 && winPosY == -1 )
		{
			_logger.debug("Open window in center of screen.");

			Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension frameSize  = _window.getSize();
			
			// getSize() returns a copy, so clamping only affects the centering arithmetic, not the
			// window. Example: bounds of 1600x900 and a 1170x800 window give location (215, 50).
			if ( frameSize.height > screenSize.height )
				frameSize.height = screenSize.height;
			if ( frameSize.width > screenSize.width )
				frameSize.width = screenSize.width;
			
			_window.setLocation( (screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2 );
		}
		else
		{
			// A stored position that SwingUtils reports as off-screen is ignored and the window
			// keeps its default location.
			if ( ! SwingUtils.isOutOfScreen(winPosX, winPosY, width, height) )
			{
				_logger.debug("Open main window in last known position.");

				_window.setLocation(winPosX, winPosY);
			}
		}

		if (dividerLocation >= 0)
			_splitPane.setDividerLocation(dividerLocation);
		
		// Open the window
		SwingUtilities.invokeLater( new Runnable()
				{
					@Override
					public void run()
					{
						// Shown on the event dispatch thread; for the modal dialog type this call
						// does not return until the dialog closes.
						setVisible(true);
						_logger.debug("openTheWindowAsThread() AFTER... tread is terminating...");
					}
				});
	}

	/**
	 * Close the connection
	 */
	private void close()
	{
		if (_conn != null)
		{
			// Close errors are ignored; _conn is cleared in every case.
			try { _conn.close(); }
			catch (SQLException e){}
		}
		_conn = null;
	}

	/**
	 * Before GC called close(), so called from here for safe...
	 */
	@Override
	protected void finalize()
	{
		close();
	}

	/**
	 * Do a "dummy" select
	 * @throws SQLException
	 */
	private void doDummySelect() 
	throws SQLException
	{
		// if NOT connected; simply return
		if (_conn == null)
			return;

		// Select to use
		String sql = "select 1";
		// Dialects that need a FROM clause get their one-row dummy table; every other product uses
		// plain "select 1". The product name is the one captured at connect time.
		if      ( DbUtils.isProductName(_connectedToProductName, "Oracle")    ) sql = "select 1 from DUAL";
		else if ( DbUtils.isProductName(_connectedToProductName, "DB2/Linux") ) sql = "select 1 from SYSIBM.SYSDUMMY1";
		else if ( DbUtils.isProductName(_connectedToProductName, "HDB")       ) sql = "select 1 from DUMMY";
		
		Statement stmnt = null;
		try 
		{
			// Execute, and release resources
			stmnt = _conn.createStatement();
			ResultSet rs = stmnt.executeQuery(sql);
				while(rs.next()) {} // do nothing
			rs.close();
		}
		catch (SQLException ex)
		{
			_logger.error("Problem checking if connection is alive, SQL Statement executed '"+sql+"'. Caught: "+ex);
			// Rethrown after logging so getConnection() and refreshStatusBar() treat the
			// connection as unusable.
			throw ex;
		}
		finally
		{
			// Closing the statement also closes its ResultSet
			DbUtils.close(stmnt);
		}
	}

	/**
	 * Get some of the 'server side' configurations
	 */
	private void getServerSideConfiguration()
	{
		// get some 'demoapp' specific functionality
		try 
		{
			SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, "{call get_demoapp_property(?, ?, ?)}");
			
			stmnt.addParam( SqlStatementParam.createInParam ("propname",   Types.VARCHAR, "use_package_variables"));
			stmnt.addParam( SqlStatementParam.createOutParam("int_value",  Types.INTEGER));
			stmnt.addParam( SqlStatementParam.createOutParam("str_value",  Types.VARCHAR));
			
			// get and set various values
			stmnt.execute(this, null);

			String str_value = (String) stmnt.getParameterValue("str_value");
			Integer int_value = (Integer) stmnt.getParameterValue("int_value");

			_logger.debug("getServerSideConfiguration(use_package_variables): strValue='" + str_value + "', intValue=" + int_value);
			
			// no value or a value above 0 means: use package variables
			boolean usePkgVariables = int_value == null ? true : int_value > 0;
			
			_logger.info("getServerSideConfiguration('use_package_variables') = " + usePkgVariables);
			
			// Set a internal value in SqlStatement 
			SqlStatement.setUsePkgVariables(usePkgVariables);
		}
		catch (SQLException ex)
		{
			// Any SQLException from the call turns package variables off, the opposite of the
			// result for a merely null value.
			_logger.warn("Problems getting get_demoapp_property('use_package_variables') Setting use_package_variables to FALSE. Caught: "+ex);
			SqlStatement.setUsePkgVariables(false);
		}
		
	}

	
	/**
	 * On connect changes some GUI components
	 */
	private void onConnect()
	{
		// Runs before the panels' onConnect() so the SqlStatement package-variable flag is already
		// set for any statement they execute.
		getServerSideConfiguration();
		
		_publishersPanel.onConnect();
		_authorsPanel   .onConnect();
		_titles         .onConnect();
		_stores         .onConnect();
		_ordersPanel    .onConnect();
		_statistics     .onConnect();

		// The tab change listener fires only when the selection changes, so the tab already
		// showing at connect time is refreshed here explicitly.
		String selectedTab = _tabPane.getSelectedTitle(false);
		if      (TAB_AUTHORS.equals(selectedTab))
			_authorsPanel.onTabSelected();
		else if (TAB_TITLES.equals(selectedTab))
			_titles.onTabSelected();
		else if (TAB_PUBLISHERS.equals(selectedTab))
			_publishersPanel.onTabSelected();
		else if (TAB_STORES.equals(selectedTab))
			_stores.onTabSelected();
		else if (TAB_ORDERS.equals(selectedTab))
			_ordersPanel.onTabSelected();
		else if (TAB_STATS.equals(selectedTab))
			_statistics.onTabSelected();
	}

	/**
	 * On disconnect: reset GUI components
	 */
	private void onDisconnect()
	{
		_publishersPanel.onDisconnect();
		_authorsPanel   .onDisconnect();
		_titles         .onDisconnect();
		_stores         .onDisconnect();
		_ordersPanel    .onDisconnect();
		_statistics     .onDisconnect();
	}
	
	/**
	 * If we lost connection: Do the same stuff as on disconnect
	 */
	private void onLostConnection()
	{
		// Temp: simulate disconnect
		action_disconnect(null);
		setComponentVisibility();
		
		setWatermark();
	}
	
	public void setWatermark()
	{
		if (_conn == null)
		{
			// Notify user that we are not connected to a server
			setWatermarkText(NOT_CONNECTED_STR);
		}
		else if (_aseConnectionStateInfo != null && (_aseConnectionStateInfo._tranCount > 0 || _aseConnectionStateInfo.isNonNormalTranState()))
		{
			// Reached when a transaction is open or its state is not normal. With extended info
			// turned off, str stays null and the watermark is cleared.
			boolean showExtendedErrorInfo = Configuration.getCombinedConfiguration().getBooleanProperty(PROPKEY_showExtErrInfo, DEFAULT_showExtErrInfo);
			String str = null;

			if (showExtendedErrorInfo)
			{
				if (_aseConnectionStateInfo._tranChained == 1)
				{
					// In chained mode with no locks held, str stays null and no watermark is
					// shown.
					if (_aseConnectionStateInfo._lockCount > 0)
					{
						str = "You are in CHAINED MODE (AutoCommit=false)\n" +
						      "And you are holding "+_aseConnectionStateInfo._lockCount+" locks in the server\n" +
						      "Don't forget to commit or rollback!";
					}
				}
				else if (_aseConnectionStateInfo.isTranStateUsed())
				{
					str = _aseConnectionStateInfo.getTranStateDescription() 
					    + "\n@@trancount = " + _aseConnectionStateInfo._tranCount + ", @@tranchained = " + _aseConnectionStateInfo._tranChained;
				}
				else
				{
					str = "@@trancount = " + _aseConnectionStateInfo._tranCount + ", @@tranchained = " + _aseConnectionStateInfo._tranChained;
				}
			}

			setWatermarkText(str);
		}
		else
		{
			setWatermarkText(null);
		}
	}

	/**
	 * Set the Watermark Text, in the component that the "anchor" is assigned
	 * @param str
	 * @see #setWatermarkAnchor(JComponent)
	 */
	public void setWatermarkText(String str)
	{
		if (_watermark != null)
			_watermark.setWatermarkText(str);
	}

	/**
	 * What JComponent should the watermark be drawn on top of...
	 * @param comp
	 */
	public void setWatermarkAnchor(JComponent comp)
	{
		// Each call replaces the decorator; the new one starts with empty text.
		_watermark = new Watermark(comp, "");
	}

	/**
	 * Draws the multi-line watermark text over the anchor component; lines are split on "\n" and
	 * replaced through setWatermarkText().
	 */
	private class Watermark
	extends AbstractComponentDecorator
	{
		public Watermark(JComponent target, String text) 
		{
			super(target);
			if (text == null) text = "";
			_textSave = text;
			// An empty text splits into one empty line, which paints nothing visible.
			_textBr = text.split("\n");
		}

		private String[] _textBr     = null;
		private String   _textSave   = null;
		private Graphics2D g = null;
		private Rectangle  r = null;

		@Override
		public void paint(Graphics graphics)
		{
			if (_textBr == null)
				return;

			r = getDecorationBounds();
			g = (Graphics2D) graphics;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			Font f = g.getFont();
			// Text is drawn bold at 1.5 times the current font size.
			g.setFont(f.deriveFont(Font.BOLD, f.getSize()*1.5f));
			// Gray at alpha 128 of 255 draws about half transparent over the panel.
			g.setColor(new Color(128,128,128,128));
			FontMetrics fm = g.getFontMetrics();

			int maxStrWidth  = 0;
			int maxStrHeight = fm.getHeight();
			for (int i=0; i<_textBr.length; i++)
			{
				int CurLineStrWidth = fm.stringWidth(_textBr[i]);
				maxStrWidth = Math.max(maxStrWidth, CurLineStrWidth);
			}
			// All lines share one x, so the block is centered by its widest line; a line wider
			// than the area gives a negative x.
			int xPos = (r.width - maxStrWidth) / 2;

			// Baseline of the first line. Example: r.height 600 and a font height of 20 give
			// (600-20)/2 = 290, times 1.3 is 377.0, so yPos = 600 - 377 = 223; further lines
			// follow every 20 pixels.
			int yPos = (int) (r.height - (((r.height - fm.getHeight()) / 2) * 1.3));

			for (int i=0; i<_textBr.length; i++)
			{
				g.drawString(_textBr[i], xPos, yPos + (maxStrHeight * (i)));
			}
		}

		public void setWatermarkText(String text)
		{
			if (text == null)
				text = "";

			// Unchanged text returns early, so the frequent calls from setWatermark() do not
			// trigger repaints. A null text is treated as empty, which clears the watermark.
			if (text.equals(_textSave))
				return;

			_textSave = text;
			_textBr = text.split("\n");

			_logger.debug("setWatermarkText: to '"+text+"'.");
			repaint();
		}			
	}


	//====================================================================
	// helper methods
	//====================================================================

	/** Application help */
	private static void printHelp(Options options, String errorStr)
	{
		if (errorStr != null)
		{
			System.out.println();
			System.out.println(errorStr);
		}
		System.out.println();
		new HelpFormatter().printHelp("java -jar DemoClient.jar [options]", options);
		System.out.println();
	}

	/**
	 * Add Command line switches to the Options object
	 * @return Options parsed to parseCommandLine()
	 */
	private static synchronized Options buildCommandLineOptions()
	{
		Options options = new Options();
		options.addOption("h", "help",    false, "Print this text.");
		options.addOption("v", "version", false, "Print the version of the program.");
		options.addOption(Option.builder().longOpt("config")   .hasArg().argName("FILE").desc("Properties file with the logging settings (default: dbmtkDemo.properties).").build());
		options.addOption(Option.builder().longOpt("tmpConfig").hasArg().argName("FILE").desc("File that keeps the user settings between runs (default: " + Version.APP_STORE_DIR + File.separator + "dbmtkDemo.save.properties).").build());
		return options;
	}

	/**
	 * Parse the the command line args according to 'options'
	 */
	private static CommandLine parseCommandLine(String[] args, Options options) 
	throws ParseException
	{
		CommandLineParser parser = new PosixParser();
		CommandLine       cmd    = parser.parse( options, args );

		if (_logger.isDebugEnabled())
		{
			for (Iterator<Option> it = cmd.iterator(); it.hasNext();) 
			{
				Option opt = it.next();
				_logger.debug("parseCommandLine: swith='" + opt.getOpt() + "', value='" + opt.getValue() + "'.");
			}
		}

		return cmd;
	}

	/**
	 * The application is started from this method.
	 * 
	 * @param args The command line arguments
	 */
	public static void main(String[] args) 
	{
		// Command line options
		Options options = buildCommandLineOptions();
		
		try
		{
			// Parse the command line
			CommandLine cmd = parseCommandLine(args, options);

			// Checked in order: help, version, leftover arguments; only when none apply is the
			// application started.
			if ( cmd.hasOption("help") )
			{
				printHelp(options, "The option '--help' was passed.");
			}
			else if ( cmd.hasOption("version") )
			{
				System.out.println();
				System.out.println(Version.getAppName() + " Version: "+Version.getVersionStr()+ " JVM: "+System.getProperty("java.version"));
				System.out.println();
			}
			else if (    cmd.getArgs() != null 
					  && cmd.getArgs().length > 0 )
			{
				String error = "Unknown options: " + StringUtil.toCommaStr(cmd.getArgs());
				printHelp(options, error);
			}
			else
			{
				// The constructor itself opens the window; main returns while the Swing threads
				// keep the JVM running.
				new DemoApp(cmd);
			}

			return;
		}
		catch ( ParseException pe )
		{
			String error = "Error: " + pe.getMessage();
			printHelp(options, error);
		}
		catch ( NormalExitException ne )
		{
			// Nothing to do here, just get out
		}
		catch ( Exception e )
		{
			System.out.println();
			System.out.println("Error: " + e.getMessage());
			System.out.println();
			System.out.println("Printing a stacktrace, where the error occurred.");
			System.out.println("--------------------------------------------------------------------");
			e.printStackTrace();
			System.out.println("--------------------------------------------------------------------");
		}
	} // end: method
}
