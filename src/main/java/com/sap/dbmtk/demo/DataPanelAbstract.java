package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.ClickListener;
import com.sap.dbmtk.demo.ui.ResultSetTableModel;
import com.sap.dbmtk.demo.utils.Configuration;
import com.sap.dbmtk.demo.utils.DbUtils;
import com.sap.dbmtk.demo.utils.StringUtil;
import com.sap.dbmtk.demo.utils.SwingUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SortOrder;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.sort.RowFilters;
import org.jdesktop.swingx.table.TableColumnExt;

/**
 * Base panel that shows one database query result in a filterable, sortable table, with
 * New/Change/Remove/Refresh buttons. Subclasses supply the SQL via getTableDataSqlStatement() and
 * override the action and hook methods.
 */
public abstract class DataPanelAbstract
extends JPanel
implements ActionListener
{
    private static Logger _logger = Logger.getLogger(DataPanelAbstract.class);
    private static final long	    serialVersionUID            = 1L;

    protected DemoApp               _owner                      = null;
    protected String                _panelName                  = "";
    protected boolean               _createBorder               = false;
    
    private boolean                 _firstTimeTabIsSelected     = true;

    protected JLabel                _filter_lbl                 = new JLabel("Filter: ");
    protected JTextField            _filter_txt                 = new JTextField();
    protected JLabel                _filter_cnt                 = new JLabel();
    protected ResultSetTable        _table                      = null;
    protected JButton               _add_but                    = new JButton("New");
    protected JButton               _change_but                 = new JButton("Change");
    protected JButton               _remove_but                 = new JButton("Remove");
    protected JButton               _refresh_but                = new JButton("Refresh");
    protected JCheckBox             _showTableToolTip           = new JCheckBox("Show Table Tooltip", true);

    protected JPanel                _dbSearchPanel              = new JPanel();
    /**
     * -1 means the database row count is unknown. It is also reset to -1 on disconnect.
     */
    protected int                   _dbRowCount                 = -1;
    protected JLabel                _dbRowCount_lbl             = new JLabel();
    
    public static final String PROPKEY_ON_REFRESH_GET_DB_COUNT = "on.refresh.get.db.count";
    
    public static final boolean DEFAULT_ON_REFRESH_GET_DB_COUNT = true;
    
    /** Getter for this property */
    private boolean getConf_onRefreshGetDbCount()
    {
        return Configuration.getCombinedConfiguration().getBooleanProperty(PROPKEY_ON_REFRESH_GET_DB_COUNT, DEFAULT_ON_REFRESH_GET_DB_COUNT);
    }
    
    public static final String PROPKEY_DB_SEARCH_PANEL_THRESHOLD = "show.db.search.panel.threshold";

    public static final int DEFAULT_DB_SEARCH_PANEL_THRESHOLD = 100;

    /** Getter for this property */
    private int getConf_dbShowSearchPanelThreshold()
    {
        return Configuration.getCombinedConfiguration().getIntProperty(PROPKEY_DB_SEARCH_PANEL_THRESHOLD, DEFAULT_DB_SEARCH_PANEL_THRESHOLD);
    }

    
    /**
     * Starts with a dot because it is always prefixed with the panel name, for example
     * "Orders.table.tooltip.isSelected", so each panel keeps its own setting.
     */
    public static final String PROPKEY_TABLE_TOOLTIP_IS_SELECTED = ".table.tooltip.isSelected";

    public static final boolean DEFAULT_TABLE_TOOLTIP_IS_SELECTED = true;


    /**
     * A HashSet, so registering the same child twice has no effect, and children are notified in
     * no particular order.
     */
    private Set<DataPanelAbstract>  _childSet                   = new HashSet<DataPanelAbstract>();

    public DataPanelAbstract(DemoApp owner, String panelName, boolean createBorder)
    {
        _owner      = owner;
        _panelName  = panelName;
        _createBorder = createBorder;

        setName(_panelName);
        // Subclass fields are not yet initialized here, because pinit(), and through it the
        // overridable hooks and init(), runs inside this super constructor.
        pinit();
    }
    
    private void pinit()
    {
        if (_createBorder)
        {
            Border border = BorderFactory.createTitledBorder(_panelName);
            setBorder(border);
        }

        // Create any extra internal panels 
        _dbSearchPanel = createDbSearchPanel();
        // Stays hidden until refreshDbRowCount() finds more rows than the configured threshold.
        _dbSearchPanel.setVisible(false);


        // ToolTips
        _filter_txt.setToolTipText("Client filter, that does regular expression on all table cells using this value");
        _filter_cnt.setToolTipText("Visible rows / actual rows in the GUI Table");
        _dbRowCount_lbl.setToolTipText("Rows braught back from server to client / actual rows in the Database Table");
        _dbSearchPanel.setToolTipText("Restricting records fetched from the database using various where clauses.");

        MigLayout layout = new MigLayout(
                "insets 5 5 0 5", 	// insets Top Left Bottom Right
                "", // Column constraints
        ""); // Row constraints
        setLayout(layout);


        // Filter components
        add(_filter_lbl, "split");
        add(_filter_txt, "growx, pushx");
        add(_filter_cnt, "wrap");

        _table               = createTable();
        JScrollPane     scroll = new JScrollPane(_table);
        add(scroll,        "grow, push, wrap");
        add(_dbSearchPanel, "growx, pushx, hidemode 3, wrap"); // hidemode 3 = 'Keep rows and columns reserved by the component in the (grid) layout but make everything invisible by setting all component's visible flag to false'. This is the way to do it when using MigLayout

        // Button components
        add(_add_but,       "split, hidemode 2");
        add(_change_but,    "hidemode 2");
        add(_remove_but,    "hidemode 2");

        add(_showTableToolTip,  "hidemode 2");

        // Empty filler that takes up the spare width, which pushes the Refresh button to the right
        // edge.
        add(new JLabel(),   "pushx, growx");
        add(_refresh_but,   "wrap");


        //----------------------------------------
        // Options definitions
        //----------------------------------------

        // GUI: disable buttons as default
        _add_but.setEnabled(false);
        _change_but.setEnabled(false);
        _remove_but.setEnabled(false);
        _refresh_but.setEnabled(false);

        // ADD ACTION LISTENERS Buttons
        _add_but.addActionListener(this);
        _change_but.addActionListener(this);
        _remove_but.addActionListener(this);
        _refresh_but.addActionListener(this);
        _showTableToolTip.addActionListener(this);
        
        // ADD ACTION LISTENERS various
        _filter_txt.addCaretListener( new CaretListener()
        {
            @Override
            public void caretUpdate(CaretEvent e)
            {
                applyFilter();
            }
        });

        // Show/hide optional elements
        _add_but        .setVisible(showAddButton());
        _change_but     .setVisible(showChangeButton());
        _remove_but     .setVisible(showRemoveButton());
        _refresh_but    .setVisible(showRefreshButton());
        
        _showTableToolTip       .setVisible(showTableToolTipCheckbox());
        // Read from the combined configuration. A change is written back to USER_TEMP in
        // actionPerformed(), under the same panel-prefixed key.
        _showTableToolTip       .setSelected(Configuration.getCombinedConfiguration().getBooleanProperty(getName() + PROPKEY_TABLE_TOOLTIP_IS_SELECTED, DEFAULT_TABLE_TOOLTIP_IS_SELECTED));

        
        
        //----------------------------------------
        // Load saved properties, do this
        // after components are created and
        // listeners are attached to those components
        //----------------------------------------
        loadProps();
        
        //----------------------------------------
        // finally call the 'subClass.init()'
        //----------------------------------------
        init();
    }
    
    /** Called at the end of the panel initialization, override to do sub class specific setup */
    protected void init() 
    {
        // Do nothing
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Only one branch below can match a given source. Anything an action throws, including
        // failures in the status bar refresh or the transaction check, is shown as an error dialog
        // and not propagated.
        Object source = e.getSource();
        
        try
        {
            if (_add_but.equals(source))
                internalActionAdd();

            if (_change_but.equals(source))
                internalActionChange();

            if (_remove_but.equals(source))
                internalActionRemove();

            if (_refresh_but.equals(source))
                internalActionRefresh();
        }
        catch (Throwable t)
        {
            String htmlMsg ="<html>" +
                    "Problem loading some field(s) from the '"+getName()+"' panel.<br>" +
                    "<br>" +
                    "<b>Exception</b>: <br>" + t +"<br>" +
                    "</html>";
            SwingUtils.showErrorMessage(_owner.getWindow(), "Problem", htmlMsg, t);
        }
        
        // Store the selection
        if (_showTableToolTip.equals(source))
        {
            Configuration conf = Configuration.getInstance("USER_TEMP");
            // If no USER_TEMP configuration exists, the selection applies only for this session.
            if (conf != null)
            {
                conf.setProperty(getName() + PROPKEY_TABLE_TOOLTIP_IS_SELECTED, _showTableToolTip.isSelected());
                conf.save();
            }
        }
    }

    public boolean showAddButton()     { return true; }
    public boolean showChangeButton()  { return true; }
    public boolean showRemoveButton()  { return true; }
    public boolean showRefreshButton() { return true; }

    public boolean showTableToolTipCheckbox() { return false; }

    public boolean isTableToolTipEnabled() 
    { 
    	// A hidden checkbox turns tooltips off whatever its selected state is. Since
    	// showTableToolTipCheckbox() returns false by default, a subclass must override it to get
    	// any tooltips.
    	if (_showTableToolTip.isVisible() && _showTableToolTip.isSelected())
    		return true;

        return false; 
    }
    
    public Window getOwner()
    {
        return _owner.getWindow();
    }
    
    
    /**
     * Gets the table that's on this Panel
     * @return ResultSetTable
     */
    public ResultSetTable getTable()
    {
        return _table;
    }

    public  ConnectionProvider getConnectionProvider()
    {
        return _owner;
    }
    
    /**
     * @see ConnectionProvider#getConnection()
     */
    public Connection getConnection() 
    throws SQLException
    {
        return _owner.getConnection();
    }


    public ResultSetTable createTable()
    {
        final ResultSetTable tab = new ResultSetTable(this);
        
        tab.setName(getName());

        tab.setSortable(true);
        // The third click on a header goes back to the unsorted model order.
        tab.setSortOrderCycle(new SortOrder[] {
                SortOrder.ASCENDING, SortOrder.DESCENDING, SortOrder.UNSORTED 
        });

        // enable table features
        tab.packAll(); // set size so that all content in all cells are visible
        tab.setColumnControlVisible(true);

        
        tab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Create a popup menu
        JPopupMenu pm = createDataTablePopupMenu(tab);
        tab.setComponentPopupMenu(pm);
        


        //----------------------------------------
        // setup rowSelectionTimer
        // The timer is used to NOT execute any table updates if we are moving VERY fast in the rows (using shift+arrow)
        //----------------------------------------
        int tableSelectionTimerInterval = 350;
        // Debounce of 350 ms. Each selection change restarts the timer, and it fires only once the
        // selection has stayed put for 350 ms. Holding shift+arrow with a key repeat of 30 ms
        // therefore runs no SQL until the key is released.
        final Timer tableSelectionTimer = new Timer(tableSelectionTimerInterval, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                _logger.debug("rowSelectionTimer() FIRED");

                // Table selection work may hit the database, so nothing is done while
                // disconnected. This includes leaving Change and Remove in their current state.
                if ( !_owner.isConnected() )
                    return;

                internalOnTableSelection();

                // Check, if we should disable or enable the CHANGE and REMOVE button
                boolean enable = (tab.getSelectedRowCount() == 1);
                _change_but.setEnabled(enable);
                _remove_but.setEnabled(enable);
            }
        });
        // Fires once per quiet period, not every 350 ms.
        tableSelectionTimer.setRepeats(false);
        _logger.debug("nodeSelectionTimerInterval=" + tableSelectionTimerInterval);

        // SELECTION Listener on the TABLE
        tab.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // Skip all intermediate events
                if (e.getValueIsAdjusting())
                    return;

                _logger.debug("selectedRow(): timer: " + (tableSelectionTimer.isRunning() ? "RESTART" : "START"));

                // Start the table update, but wait a while to check if we have stopped on a row or if it was just a short stop
                // In this case ... DO NOT execute any table access SQL.
                if (tableSelectionTimer.isRunning())
                    tableSelectionTimer.restart();
                else
                    tableSelectionTimer.start();
            }
        });


        // double click
        tab.addMouseListener( new ClickListener()
        {
            @Override
            public void doubleClick(MouseEvent e)
            {
                // doClick() on a disabled button fires no action. The selection timer may not have
                // enabled Change yet within its 350 ms delay, so it is enabled here first.
                if (showChangeButton())
                    _change_but.setEnabled(true);

                Point p = e.getPoint();
                int vrow = tab.rowAtPoint(p);
                // rowAtPoint() returns -1 for a click below the last row, and then nothing
                // happens.
                if (vrow >= 0)
                {
                    tab.getSelectionModel().setSelectionInterval(vrow, vrow);
                    // Goes through actionPerformed(), so a double-click runs the same path as the
                    // Change button, including the status bar refresh and the transaction check.
                    _change_but.doClick();
                }
            }
        });


        return tab;
    }
    
    public JPopupMenu createDataTablePopupMenu(ResultSetTable tab)
    {
        JPopupMenu pm = new JPopupMenu();
        
        JMenuItem add_mi     = new JMenuItem("Add...");
        JMenuItem change_mi  = new JMenuItem("Change...    <double-click>");
        JMenuItem remove_mi  = new JMenuItem("Remove...");
        JMenuItem refresh_mi = new JMenuItem("Refresh");

        // Menu items exist only for buttons the subclass shows. Each one calls the button's
        // doClick(), so an item does nothing while its button is disabled.
        if (showAddButton()) {
            add_mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _add_but.doClick();
                }
            });
            pm.add(add_mi);
        }

        if (showChangeButton()) {
            change_mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _change_but.doClick();
                }
            });
            pm.add(change_mi);
        }

        if (showRemoveButton()) {
            remove_mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _remove_but.doClick();
                }
            });
            pm.add(remove_mi);
        }

        if (showRefreshButton()) {
            refresh_mi.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    _refresh_but.doClick();
                }
            });
            pm.add(refresh_mi);
        }
        
        
        pm.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { }
            
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) { }
            
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                // Check, if we should disable or enable the CHANGE and REMOVE button
                boolean enable = (tab.getSelectedRowCount() == 1);
                if (change_mi != null)
                    change_mi.setEnabled(enable);
                if (remove_mi != null)
                    remove_mi.setEnabled(enable);
            }
        });
        
        
        return pm;
    }
    
    
    /**
     * Sets the RowFilter on the table
     */
    public void applyFilter()
    {
        // Trimmed, so text made only of spaces removes the filter.
        String searchString = _filter_txt.getText().trim();
        
        if (searchString.length() > 0)
        {
            // The filter takes model column indexes. Each view column is mapped, so hidden or
            // reordered columns are handled. Columns hidden by the user are not in the view, so
            // they are not searched.
            int[] mcols = new int[_table.getColumnCount()];
            for (int i=0; i<mcols.length; i++)
            {
                mcols[i] = _table.convertColumnIndexToModel(i);
            }
            try
            {
                _table.setRowFilter(RowFilters.regexFilter(Pattern.CASE_INSENSITIVE, searchString+".*", mcols) );
            }
            catch (PatternSyntaxException e)
            {
                // An unfinished expression, such as "ab(" while it is typed, keeps the last filter
            }
        }
        else
            _table.setRowFilter(null);
        
        // Set the row counters
        String rowc = _table.getRowCount() + "/" + _table.getModel().getRowCount();
        _filter_cnt.setText(rowc);

        // Visible rows / database row count, for example "12/250", or "12/-1" while the count is
        // unknown.
        rowc = _table.getRowCount() + "/" + _dbRowCount;
        _dbRowCount_lbl.setText(rowc);
    }

    
    
    /*---------------------------------------------------
    **---------------------------------------------------
    ** Methods for SELECTIONS/DISPLAY of DATA
    **---------------------------------------------------
    **---------------------------------------------------
     */
    private void internalOnTableSelection()
    {
        onTableSelection();
        
        // Children are notified after this panel's own onTableSelection(), so they can read state
        // that this panel just updated.
        fireChildTableSelection();
    }

    /** Called when the selection in the table has changed */
    public void onTableSelection()
    {
        // Do nothing
    }

    /**
     * Called from PARENT when a TABLE SELECTION has changed and this is registered as a Child within the parent
     * <p>
     * The child registers itself via <code>parent.addChildTableSelectionListener(child)</code>
     * @param parent
     */
    public void onParentTableSelection(DataPanelAbstract parent)
    {
        // Do nothing
    }
    
    /**
     * Register a Child for TABLE SELECTION events
     * @see #onParentTableSelection(DataPanelAbstract)
     * @param child
     */
    public void addChildTableSelectionListener(DataPanelAbstract child)
    {
        _childSet.add(child);
    }
    /** Remove a registered Child */
    public void removeChildTableSelectionListener(DataPanelAbstract child)
    {
        _childSet.remove(child);
    }
    
    private void fireChildTableSelection()
    {
        for (DataPanelAbstract child : _childSet)
        {
            _logger.debug(getName() + ": fireChildTableSelection on: " + child.getName());
            child.onParentTableSelection(this);
        }
    }

    
    

    
    public boolean isUndocked()
    {
        return _owner.isTabUnDocked(getName());
    }

    public void checkTransactionStatus()
    {
        try 
        {
            // Compares the current AutoCommit mode with the one recorded at connect. If an action
            // changed it and did not restore it, the user is warned and the original mode is put
            // back.
            boolean autoCommitAtConnect = getConnectionProvider().isAutoCommitEnabledAtConnect();
            boolean autoCommitNow       = DbUtils.getAutoCommit( getConnection(), _owner.getConnectedProductName() );
            
            if (autoCommitNow != autoCommitAtConnect)
            {
                _logger.warn("When checking transaction status: I discovered that AutoCommit is NOW set to '"+autoCommitNow+"' while AutoCommit was to '"+autoCommitAtConnect+"' when the connection was made.");

                String htmlMsg = 
                    "<html>" + 
                            "When checking transaction status: <br>" +
                            "I discovered that AutoCommit is NOW set to '<b>" + autoCommitNow + "</b>' <br>" +
                            "While AutoCommit was to '<b>" + autoCommitAtConnect + "</b>' when the connection was made. <br>" +
                            "<br>" +
                            "I will set AutoCommit to it's original state: <b>" + autoCommitAtConnect + "</b><br>" +
                            "<b>NOTE</b>: This is a bug in the application layer, please fix this." +
                            "</html>";

                SwingUtils.showWarnMessage(getOwner(), "Transaction Status", htmlMsg, new Exception("Dummy exception in DataPanel named '"+getName()+"', this was made to get a stacktrace for easier debugging."));

                // Restore AutoCommit to the state it had at connect
                DbUtils.setAutoCommit( getConnection(), _owner.getConnectedProductName(), autoCommitAtConnect, "When checking the Transaction Status after DB Operations");
            }
        }
        catch (SQLException e) 
        {
            // Problems are only logged and shown. They never reach the caller.
            _logger.warn("Problems when checking internal transaction status after DB Interaction. Caught: "+e);
            SwingUtils.showWarnMessage(getOwner(), "Transaction Status", "Problems when checking internal transaction status after DB Interaction. Caught: "+e, e);
        }
    }

    
    
    /*---------------------------------------------------
    **---------------------------------------------------
    ** Methods for BUTTON ACTIONS
    **---------------------------------------------------
    **---------------------------------------------------
     */
    private void internalActionAdd()
    {
        // If the action throws, the status bar refresh and the transaction check are skipped, and
        // the exception reaches the dialog in actionPerformed().
        actionAdd();

        // Refresh the statusbar
        _owner.refreshStatusBar();

        // CHECK transaction status
        checkTransactionStatus();
    }

    private void internalActionChange()
    {
        // Do: ACTIONS
        actionChange();

        // Refresh the statusbar
        _owner.refreshStatusBar();

        // CHECK transaction status
        checkTransactionStatus();
    }

    private void internalActionRemove()
    {
        // Do: ACTIONS
        actionRemove();

        // Refresh the statusbar
        _owner.refreshStatusBar();

        // CHECK transaction status
        checkTransactionStatus();
    }

    private void internalActionRefresh()
    {
        // save properties
        saveProps();

        // Get the ROWCOUNT for this table
        if (getConf_onRefreshGetDbCount())
            refreshDbRowCount();
        
        // Do: ACTIONS
        actionRefresh();

        // Refresh the statusbar
        _owner.refreshStatusBar();

        // CHECK transaction status
        checkTransactionStatus();
    }
    
    
    /**
     * Overrride to save options<br>
     * This method is called when a refresh is done
     */
    public void saveProps()
    {
        // override this if you want to add/change it
    }
    
    /**
     * Overrride to adjust options<br>
     * This method is called in the initialization time,<br>
     * OR when the Abstract Layer wants to load the properties
     */
    public void loadProps()
    {
        // override this if you want to add/change it
    }
    

    public void actionAdd()     { /* do nothing */ }
    public void actionChange()  { /* do nothing */ }
    public void actionRemove()  { /* do nothing */ }
    public void actionRefresh() 
    {
        refreshTableData();
    }
    
    
    
    
    /**
     * Called when connection to DB was successful
     */
    public void onConnect()
    {
        _add_but.setEnabled(true);
        _refresh_but.setEnabled(true);
    }

    /**
     * Called when connection to DB is closed
     */
    public void onDisconnect()
    {
        // Makes the next tab selection after a reconnect load the data again.
        _firstTimeTabIsSelected = true;
        
        // Remove the table data
        getTable().setModel( new DefaultTableModel() );

        _add_but.setEnabled(false);
        _change_but.setEnabled(false);
        _remove_but.setEnabled(false);
        _refresh_but.setEnabled(false);
        
        _dbRowCount = -1;
        _dbSearchPanel.setVisible(false);
    }
    
    
    /**
     * Refresh the rowcount from the database, using <code>getDbRowCount()</code><br>
     * This can be called from the: 
     * <ul>
     * <li><code>refresh</code> button   - only if the property <i>on.refresh.get.db.count</i> is true</li>
     * <li><code>view got selected</code></li>
     * </ul>
     */
    public void refreshDbRowCount()
    {
        _dbRowCount = getDbRowCount();
        // Shows the bare count until the next applyFilter() replaces it with the "visible/db"
        // form.
        _dbRowCount_lbl.setText(_dbRowCount + "");
        
        // Make a new decision if we still should display this.
        // This is done every time since we may record changes from the databse 
        _dbSearchPanel.setVisible(isDbRowCountAboveThreshold());
    }
    
    /**
     * Called when the tab holding this panel is selected
     */
    public void onTabSelected()
    {
        if ( !getConnectionProvider().isConnected() )
            return;
        
        if (_firstTimeTabIsSelected)
        {
            // Ensures the count is fetched exactly once on the first selection. With the option
            // on, internalActionRefresh() fetches it. With it off, it is fetched here.
            if ( ! getConf_onRefreshGetDbCount() )
                refreshDbRowCount();

            internalActionRefresh();
            
            _firstTimeTabIsSelected = false;
        }
    }
    
    /**
     * Get number of rows from the database
     * <p>
     * note: execute with a small timeout, if for example a table contains 1M records it may take to long to get a count...
     * @return number of rows, or -1 if unknown
     */
    public int getDbRowCount()
    {
        // The default -1 keeps the search panel hidden unless the threshold is negative.
        return -1;
    }
    
    /** 
     * Called if we want the _dbSearchPanel to be visible
     * @return if visible, returns true
     */
    public boolean isDbRowCountAboveThreshold()
    {
        // Strictly greater: with the default threshold of 100, a count of 100 hides the panel and
        // 101 shows it.
        if (_dbRowCount > getConf_dbShowSearchPanelThreshold())
            return true;

        return false;
    }

    /** Has the panel been made visible */
    public boolean isDbSearchPanelVisible()
    {
        return _dbSearchPanel.isVisible();
    }

    /** 
     * @return a JPanel that will be used as a search panel
     */
    public JPanel createDbSearchPanel()
    {
        return new JPanel();
    }
    
    public abstract SqlStatement getTableDataSqlStatement();

    /**
     * refresh the table...<br>
     * <br>
     * Descendants of this abstract method will just override the <code>getTableDataSqlStatement</code>
     * <p>
     * Then this method will be called to execute all the SQL and handle all the table setup<br>
     */
    public void refreshTableData()
    {
        SqlStatement sqlStmnt = getTableDataSqlStatement();
        
        try
        {
            // Runs the statement with a progress dialog owned by the panel's window.
            sqlStmnt.executeWithGuiProgress(getConnectionProvider(), getOwner());
            
            // The thrown exception is reported by the catch below like any SQL failure.
            // applyFilter() still runs afterwards.
            if (sqlStmnt.getResultSetCount() == 0)
                throw new Exception("No ResultSet was produced by the SQL Statement.");
            
            ResultSetTableModel newRstm = sqlStmnt.getResultSet(0);
            
            TableModel   tm = getTable().getModel();
            boolean applyHideColumns;
            // An existing ResultSetTableModel is refilled in place, so the user's column widths,
            // order and hidden columns survive a refresh. Packing and default hiding happen only
            // when a new model is installed.
            if (tm instanceof ResultSetTableModel)
            {
                ResultSetTableModel currentRstm = (ResultSetTableModel) tm;
                currentRstm.setModelData( newRstm, false );
                applyHideColumns = false;
                
            }
            else
            {
                getTable().setModel( newRstm );
                applyHideColumns = true;
            }

            // Possibly hide some columns that user doesn't want to see...
            if (applyHideColumns)
            {
                getTable().packAll();

                List<String> hideColumns = getHiddenColumns();
                if (hideColumns != null)
                {
                    for (String colName : hideColumns)
                    {
                        // A column already hidden in the view is not found, and only the "Cant
                        // find" message is logged for it.
                        int vpos = getTable().findViewColumn(colName, false);
                        if (vpos >= 0)
                        {
                            TableColumnExt tce = getTable().getColumnExt(vpos);
                            if (tce != null)
                                tce.setVisible(false);
                            
                            _logger.info("Hiding column '"+colName+"' in panel '"+_panelName+"'.");
                        }
                        else if (vpos == -1)
                        {
                            _logger.info("Cant find column '"+colName+"' when trying to hide it in panel '"+_panelName+"'.");
                        }
                    }
                }
            }

            // And some info/warning message
            SqlStatement.showWarningMessages(getConnectionProvider(), getOwner(), "Warning messages from db for: "+getName());
        }
        catch (Throwable ex)
        {
            SqlStatement.showErrorMessage(ex, sqlStmnt, _owner.getWindow(), "Getting "+getName()+" information <b>failed.</b>");
        }
        
        // Do some final touches and filters
        applyFilter();
    }
    
    /**
     * If we want to hide any columns in this panel
     * @return list of column names to hide, or null
     */
    public List<String> getHiddenColumns()
    {
        return null;
    }
    
    /**
     * Get ToolTip on columns<br>
     * called on a per column/cell basis
     * @param rstm
     * @param mrow Row number (Model Row)
     * @param mcol Columns (Model Col)
     * @return a ToolTip String or 'null' if no tool tip
     */
    public String getTableToolTipText(ResultSetTableModel rstm, int mrow, int mcol)
    {
    	if ( !isTableToolTipEnabled() )
    		return null;
    	
        String htmlTab = rstm.toHtmlTableString(mrow, false);
        // 20 extra characters leave room for the 13 characters of the html and closing html tags.
        StringBuilder sb = new StringBuilder(htmlTab.length() + 20);
        sb.append("<html>").append(htmlTab).append("</html>");
    
        return sb.toString();
    }

    /** 
     * Get ToolTip on columns<br>
     * called on a per column/cell basis
     * 
     * @param rstm
     * @param mrow Row number (Model Row)
     * @param mcol Columns (Model Col)
     * @return a ToolTip String or 'null' if no tool tip
     */
    public String getTableToolTipTextWithPicture(ResultSetTableModel rstm, int mrow, int mcol, String sqlProc, String keyCol, ImageIcon noPictureIcon, Dimension imageMaxBoundary)
    {
        // Try to execute: 
        // create temp file
        // Fill the temp file from the byte[] readed from a ResultSet
        // set the temp file ('file:///tmp/xxx.tmp') in a html format
        // return it as a tool tip 

    	if ( !isTableToolTipEnabled() )
    		return null;
    	
        Integer keyVal;
        
        // A key value that cannot be read as an integer shows the exception text as the tooltip. A
        // null key shows no tooltip.
        try { keyVal = rstm.getValueAsInteger(mrow, keyCol, false); }
        catch (RuntimeException rte) 
        {
            return rte.toString();
        }
        if (keyVal == null)
            return null;

        // Execute SQL
        byte[] picture = null;
        SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, sqlProc);

        // add the key column in as a parameter
        stmnt.addParam( SqlStatementParam.createInParam(keyCol, Types.INTEGER, keyVal) );
        
        // second parameter is the resultset, the name is 'a_cursor'
        stmnt.addParam( SqlStatementParam.createOracleResultSetParam("a_cursor") );

        ResultSet rs = null;
        try
        {
            rs = stmnt.executeQuery(getConnectionProvider());
            // If the cursor returns several rows, the first column of the last row wins. No rows
            // leaves picture null.
            while ( rs.next() )
            {
                picture = rs.getBytes(1);
            }
            SqlStatement.putWarningMessages(getConnectionProvider(), null, rs); 
        }
        catch (SQLException e)
        {
            // Any database error silently gives no tooltip.
            return null;
        }
        finally
        {
            try { if (rs != null) rs.close(); }
            catch (SQLException ignore) {}
        }

        // We didn't get any content... lets use a default/standard picture
        if (picture == null)
        {
            picture = SwingUtils.toBytArray(noPictureIcon);
            if (picture == null)
                return null;
        }
        
        // Create temp file
        File tmpFile = null;
        try
        {
            // Each call writes a new temp file, which is kept until the JVM exits. The HTML
            // tooltip can only load the image through a file URL.
            tmpFile = File.createTempFile("dbmtk_demo_image_tooltip_", ".tmp");
            tmpFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try { fos.write(picture); }
            finally { fos.close(); }
        }
        catch (IOException ex)
        {
            return "<html>"
            + "Sorry problems when creating temporary file '"+tmpFile+"'<br>"
            + "Caught: "+ex
            + "</html>";
        }


        // Get width/height from the image
        ImageIcon tmpImage = new ImageIcon(picture);
        int width  = tmpImage.getIconWidth();
        int height = tmpImage.getIconHeight();
        Dimension originSize = new Dimension(width, height);
        // Without a given boundary, the picture is scaled to fit within 170 x 220.
        Dimension boundarySize = imageMaxBoundary == null ? new Dimension(170, 220) : imageMaxBoundary;
        Dimension newSize = SwingUtils.getScaledDimension(originSize, boundarySize);


        StringBuilder sb = new StringBuilder();
        sb.append("<html>");

        // Add some info if we want that...
        if (_logger.isDebugEnabled())
        {
            sb.append("Picture for '").append(keyCol).append("': ").append(keyVal).append("<br>");
            sb.append("Using temp file: <code>").append(tmpFile).append("</code><br>");
            sb.append("Width/Height: <code>").append(originSize.width).append(" x ").append(originSize.height).append("</code><br>");
            sb.append("Size:  <code>").append(StringUtil.bytesToHuman(picture.length, "#.#")).append("</code><br>");
            sb.append("<hr>");
        }

        // Use a table to align the data
        sb.append("<table>");
        sb.append("<tr>");

        // Picture to the left
        sb.append("  <td>");
        sb.append("  <img src=\"file:///").append(tmpFile).append("\" width=\"").append(newSize.width).append("\" height=\"").append(newSize.height).append("\">");
        sb.append("</td>");

        // Table to the right
        sb.append("<td>");
        sb.append(rstm.toHtmlTableString(mrow, false));
        sb.append("</td>");

        sb.append("</tr>");
        sb.append("</table>");
        sb.append("</html>");
    
        return sb.toString();
    }
}
