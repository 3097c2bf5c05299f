/*
 * A modal dialog base for inserting, changing or deleting one record, with subclasses supplying
 * the form panel and the three database actions. A subclass constructs it and then calls init(),
 * which calls createPanel(), lays out the description, panel and buttons, and wires the listeners.
 * After that, open() shows the dialog and blocks until it is hidden. On OK, the action matching
 * the OpType runs, and the dialog closes only if that action returns true. The picture controls
 * load an image file, recompress it as JPEG when it is too large, and keep the bytes in
 * _picture_ba for the subclass to store.
 */
package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.ui.GTable;
import com.sap.dbmtk.demo.utils.Configuration;
import com.sap.dbmtk.demo.utils.ImageLabel;
import com.sap.dbmtk.demo.utils.StringUtil;
import com.sap.dbmtk.demo.utils.SwingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Abstract base class for dialogs that insert, change or delete a record
 *
 */
public abstract class AddOrChangeAbstract extends JDialog {
	
	private static Logger _logger = Logger.getLogger(AddOrChangeAbstract.class);
	private static final long serialVersionUID = 1L;
	
	public static final ImageIcon NO_PICTURE = SwingUtils.readImageIcon(DemoApp.class, "images/no_photo.jpg");
	/**
	 * Limit of 51200 bytes; loadImage recompresses any file larger than this and rejects it if no
	 * quality gets below it.
	 */
	public static final int MAX_PICTURE_SIZE = 50*1024; // bytes

	
	public static final String PROPKEY_APP_PREFIX = "DemoClient.";
	public static final String PROPKEY_blankToNull = PROPKEY_APP_PREFIX + "AddOrChange.blank.to.null";
	public static final boolean DEFAULT_blankToNull = false;

	
	/**
	 * Whether blank text field values should be treated as NULL.
	 * @return
	 */
	private boolean getConf_blankToNull(){
		// The setting is read on every call, so a configuration change affects the next
		// getStringValue(JTextField) without reopening the dialog.
		return Configuration.getCombinedConfiguration().getBooleanProperty(PROPKEY_blankToNull, DEFAULT_blankToNull);
	}
	
	protected String _name = ""; // object name (like country name)
	protected Window _owner = null;
	private OpType _opType;                  // if insert, change or delete
	private ConnectionProvider _connProvider = null;
	
	private JLabel _description = new JLabel();  // "Remove Italy details"
	private JLabel _deleteWarning = new JLabel("<html><font color=\"red\">Are you <b>sure</b> you want to delete</font></html>");
	private JLabel _problemDesc = new JLabel(); // "Problem: No countrycode"
	private JButton _ok = new JButton("OK");
	private JButton _cancel = new JButton("Cancel");
	/**
	 * Starts as CANCEL, so closing the window any way other than a successful OK makes open()
	 * return CANCEL.
	 */
	protected int _ret = CANCEL;
	protected int _status = UNKNOWN;
	
	/**
	 * CANCEL and FAIL share -1, and OK and SUCCESS share 1; _ret uses CANCEL/OK while _status uses
	 * UNKNOWN/FAIL/SUCCESS.
	 */
	public static final int CANCEL = -1;
	public static final int OK     = 1;
	public static final int UNKNOWN = 0;
	public static final int FAIL = -1;
	public static final int SUCCESS  = 1;
	
	// Picture [GUI]
	protected JLabel _picture_lbl = new JLabel("Picture");
	protected JTextField _picture_txt = new JTextField();
	protected JButton _picture_but = new JButton("...");
	protected ImageLabel _picture_ilbl = new ImageLabel(NO_PICTURE, new Dimension(170, 220));
	/**
	 * Stays null until a file is loaded through loadImage(String); loadImage(byte[]) only changes
	 * the displayed icon and leaves this unset.
	 */
	protected byte[] _picture_ba = null;
	/**
	 * Holds the last file name loaded, so the Enter action and the focus-lost listener do not load
	 * the same file twice.
	 */
	protected String _picture_lastLoaded = "";


	/**
	 * Builds both the window title and the bold heading; for example, UPDATE with "Italy" gives
	 * "Change Italy details." and INSERT gives "New Italy.".
	 */
	private static String createDescription(OpType type, String name){
		String prefix = "UNKNOWN";
		String suffix = "";
		switch(type){
		case INSERT:
			prefix = "New ";
			suffix = ".";
			break;
		case UPDATE:
			prefix = "Change ";
			suffix = " details.";
			break;
		case DELETE:
			prefix = "Remove ";
			suffix = " details.";
			break;
		}
		return prefix + name + suffix;
	}
	
	public AddOrChangeAbstract(String name, Window owner, ConnectionProvider connProvider, OpType opType){
		// APPLICATION_MODAL makes setVisible(true) in open() block until the dialog is hidden.
		super(owner, createDescription(opType, name), ModalityType.APPLICATION_MODAL);
		_name = name;
		_owner = owner;
		_connProvider = connProvider;
		_opType = opType;
	}
	
	/**
	 * Must be called by the subclass after its own fields are ready, because it calls
	 * createPanel() to build the middle of the dialog.
	 */
	protected void init(){
	setLayout(new MigLayout());
	
	_description.setText(createDescription(this._opType, this._name));
	_description.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
	_problemDesc.setForeground(Color.RED);
	
	add(_description, "span, wrap 15");
	add(createPanel(), "grow, push, wrap");
	// The empty growing label acts as a spring that pushes the problem text, the warning and the
	// buttons to the right.
	add(new JLabel(), "split, span, growx, pushx"); // Spring
	// hidemode 3 makes hidden components take no space, so the delete warning leaves no gap when
	// it is not shown.
	add(_problemDesc, "hidemode 3");
	add(_deleteWarning, "hidemode 3");
	add(_ok, "tag ok");
	add(_cancel, "tag cancel");
	
	_deleteWarning.setVisible(false);
	if(OpType.DELETE.equals(this._opType))_deleteWarning.setVisible(true);
	
	// A record being deleted cannot have its picture changed, so both picture inputs are disabled.
	if(this.isDelete()){
		_picture_txt.setEnabled(false);
		_picture_but.setEnabled(false);
	}
	
	_cancel.addActionListener(new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			_ret = CANCEL;
			setVisible(false);
		}
	});

	_ok.addActionListener(new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Starts as FAIL so a failed operation leaves the dialog open with a non-success
			// status.
			_status = AddOrChangeAbstract.FAIL;
			
			// Each internal_do* method runs the subclass action and then shows database warnings,
			// whatever the result.
			switch(_opType){
			case INSERT:
				if(internal_doInsert()) _status = AddOrChangeAbstract.SUCCESS;
				break;
				
			case UPDATE:
				if(internal_doUpdate()) _status = AddOrChangeAbstract.SUCCESS;
				break;
				
			case DELETE:
				if(internal_doDelete()) _status = AddOrChangeAbstract.SUCCESS;
				break;
			}
			
			// On failure the dialog stays open and _ret keeps its earlier value, so the user can
			// correct the input and press OK again.
			if(_status == AddOrChangeAbstract.SUCCESS){
				_ret = OK;
				setVisible(false);
			}
			
			/* Update the status bar*/
			if(DemoApp.hasInstance()) DemoApp.getInstance().refreshStatusBar();
			
		}
	});
	
	_picture_but.addActionListener(new ActionListener(){

		@Override
		public void actionPerformed(ActionEvent e) {
			JFileChooser fc = new JFileChooser();
			final int returnVal = fc.showOpenDialog(AddOrChangeAbstract.this);
			
			if(returnVal == JFileChooser.APPROVE_OPTION){
				File file = fc.getSelectedFile();
				// The chosen path goes through the same loadImage path as typed text, so size
				// checks and compression apply equally.
				loadImage(file.toString());
			}
		}

	});
	
	_picture_txt.addActionListener(new ActionListener(){

		@Override
		public void actionPerformed(ActionEvent e) {
			loadImage(_picture_txt.getText());
		}

	});
	
	// Enter and losing focus can both fire for the same text; the _picture_lastLoaded check in
	// loadImage turns the second call into a no-op.
	_picture_txt.addFocusListener(new FocusListener(){

		@Override
		public void focusGained(FocusEvent e) {}

		@Override
		public void focusLost(FocusEvent e) {
			loadImage(_picture_txt.getText());
		}
		
	});
	
	this.pack();
	
	setLocationRelativeTo(this._owner);
	
	// Run last so the OK button's initial enabled state reflects getProblemText() for the freshly
	// built fields.
	validateContent();
	}
	
	/**
	 * Enables OK only when getProblemText() returns null; otherwise it disables OK and shows the
	 * message in red beside the buttons.
	 */
	public void validateContent(){
		String problem = getProblemText();
		if(null == problem){
			_ok.setEnabled(true);
			_problemDesc.setText("");
		}else{
			_ok.setEnabled(false);
			this._problemDesc.setText(problem);
		}

	}
	
	/**
	 * The default of null means there is no problem; subclasses can override this to return a
	 * message that blocks OK.
	 */
	public String getProblemText(){
		return null;
	}
	
	/**
	 * Always turns empty strings into NULL.
	 */
	public Object sqlFix(Object obj, boolean addQuotes){
		return sqlFix(obj, true, addQuotes);
	}
	
	/**
	 * If the value is a String, add ' and '.  NULL is set for empty strings if emptyStringToNull is true.<br>
	 * If the value is not a String and it's not null, leave it as it is
	 * @param obj
	 * @param emptyStringToNull if an empty string should become NULL
	 * @param addQuotes if the 'quotes' should be added
	 * @return the fix String
	 */
	public Object sqlFix(Object obj, boolean emptyStringToNull, boolean addQuotes){
		// Examples: "O'Brien" with quotes becomes 'O''Brien'; "" becomes NULL when
		// emptyStringToNull is true; the text "null" in any case becomes NULL even when it is
		// false; non-strings such as Integer 5 come back unchanged.
		if(null == obj)return "NULL";
		if(obj instanceof String){
			String str = (String) obj;
			if(emptyStringToNull && "".equals(str))return "NULL";
			if(str.equalsIgnoreCase("null")) return "NULL";
			if(addQuotes){
				str = str.replace("'", "''");
				return "'"+str+"'";
			}
			return str;
		}else{
			return obj;
		}
	}
	
	public String getStringValue(JTextField field){
		return getStringValue(field, this.getConf_blankToNull());
	}
	
	/**
	 * "NULL" in any case gives null; whitespace-only text gives null only when emptyIsNull is
	 * true; any other text is returned untrimmed.
	 */
	public String getStringValue(JTextField field, boolean emptyIsNull){
		String str = field.getText();
		if(str == null)return null;
		if(str.equalsIgnoreCase("NULL")) return null;
		if(emptyIsNull){
			if(str.trim().equals("")) return null;
		}
		return str;
	}
	
	/**
	 * Uses the formatter's parsed value rather than the raw text; a non-BigDecimal value such as
	 * Long 42 is rebuilt from its toString() as 42, and an unparsable one gives null.
	 */
	public BigDecimal getBigDecimalValue(JFormattedTextField field){
		Object o = field.getValue();
		if(null==o)return null;
		if(o instanceof BigDecimal) return (BigDecimal)o;
		try{
			return new BigDecimal(o.toString());
		}catch(NumberFormatException nfe){
			return null;
		}
	}
	
	/**
	 * Parses the raw text: "NULL", empty or blank gives null, "12.50" gives 12.50, and "abc"
	 * prints the stack trace and gives null.
	 */
	public BigDecimal getBigDecimalValue(JTextField field){
		String str = field.getText();
		if(str==null)return null;
		if(str.equalsIgnoreCase("NULL")) return null;
		if(str.trim().equals("")) return null;
		
		try{
			return new BigDecimal(str);
		}catch(NumberFormatException nfe){
			nfe.printStackTrace();
			return null;
		}
	}
	
	public byte[] getPicture(){
		return this._picture_ba;
	}
	
	public abstract void setFields(GTable table, int row);
		
	/**
	 * Create the main panel
	 * @return JPanel holding the GUI elements 
	 */
	public abstract JPanel createPanel();
		
	/**
	 * Do insert of a new record<br>
	 * Return true if successfull
	 * @return
	 */
	public abstract boolean doInsert();

	/**
	 * Do change of this record<br>
	 * Return true if successfull
	 * @return
	 */
	public abstract boolean doUpdate();
	
	/**
	 * Do delete of this record<br>
	 * Return true if successfull
	 * @return
	 */
	public abstract boolean doDelete();
	
	/**
	 * Run doInsert() and check for warning messages
	 * @return
	 */
	private boolean internal_doInsert(){
		// Warnings are shown even when the action fails, so messages from the database that
		// explain a failure still reach the user.
		boolean retval = this.doInsert();;
		SqlStatement.showWarningMessages(this.getConnectionProvider(), this.getOwner(), "Warning messages from db for: "+this.getName());
		return retval;
	}
	
	/**
	 * Run doUpdate() and check for warning messages
	 * @return
	 */
	private boolean internal_doUpdate(){
		boolean retval = this.doUpdate();;
		SqlStatement.showWarningMessages(this.getConnectionProvider(), this.getOwner(), "Warning messages from db for: "+this.getName());
		return retval;
	}
	
	/**
	 * Run doDelete() and check for warning messages
	 * @return
	 */
	private boolean internal_doDelete(){
		boolean retval = this.doDelete();;
		SqlStatement.showWarningMessages(this.getConnectionProvider(), this.getOwner(), "Warning messages from db for: "+this.getName());
		return retval;
	}
	
	/**
	 * Return byte array holding the picture for the the primary key specified
	 * @param procStr example "{ call demo_contact.get_contact_photo(?,?) }"
	 * @param keyCol the name of the primary key in the database
	 * @param key the primary key value
	 * @return
	 */
	public byte[] getImageFromDb(String procStr, String keyCol, Integer key){
		
		// The callable takes the key as an INTEGER input and returns its rows through a result-set
		// parameter named a_cursor.
		SqlStatement stmnt = new SqlStatement(SqlStatement.Type.CALLABLE, procStr);
		stmnt.addParam(SqlStatementParam.createInParam(keyCol, Types.INTEGER, key));
		stmnt.addParam(SqlStatementParam.createOracleResultSetParam("a_cursor"));
		
		ResultSet rs = null;
		try {
			rs = stmnt.executeQuery(this.getConnectionProvider());
			
			byte[] ba = null;
			// If several rows come back, the first column of the last one wins; with no rows the
			// method returns null.
			while(rs.next()){
				ba = rs.getBytes(1);
			}
			SqlStatement.putWarningMessages(this.getConnectionProvider(), null, rs);
			return ba;
			
		} catch (SQLException e) {
			SqlStatement.showErrorMessage(e, stmnt, this.getOwner(), "Getting Picture <b>failed.</b>");
			return null;
		} finally {
			// The result set is closed whether the call succeeds or fails, and an error while
			// closing is ignored.
			try { if (rs != null) rs.close(); }
			catch (SQLException ignore) {}
		}
	}
	
	

	
	
	/**
	 * Re-encodes the image with the first writer registered for the "jpeg" suffix at an explicit
	 * quality from 0.0 to 1.0, and returns the encoded bytes.
	 */
	private byte[] compressImage(BufferedImage image, float quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix("jpeg");
        if (!writers.hasNext())
            throw new IllegalStateException("No writers found");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream(32*1024);
        ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(image, null, null), param);
        ios.flush();
        ios.close();
        writer.dispose();
        return bos.toByteArray();
	}
	
	protected void loadImage(String fileStr){
		// Blank input is ignored, and so is a name equal to the last one loaded, which keeps the
		// earlier picture.
		if(StringUtil.isNullOrBlank(fileStr))return;
		if(fileStr.equals(_picture_lastLoaded)){
			_logger.info("loadImage(): The filename '"+fileStr+"' already seems to be loaded...");
			return;
		}
		try{
			File f = new File(fileStr);
			// The buffer is sized from the file length, and readFully fills all of it.
			byte[] imageData = new byte[(int) f.length()];

			DataInputStream dis = new DataInputStream(new FileInputStream(f));
			dis.readFully(imageData);
			dis.close();
			
			/* Compress the picture if to large*/
			if(f.length() > MAX_PICTURE_SIZE){
				InputStream in = new ByteArrayInputStream(imageData);
		        BufferedImage bImageFromConvert = ImageIO.read(in);
		        
		        long compSize = f.length();
		        float compQuality = 1.0f;
		        float[] compQualities = new float[]{1.0f,  0.9f,  0.8f,  0.7f,  0.6f,  0.5f,  0.4f,  0.3f,  
		        		0.2f,  0.1f,  0.09f,  0.08f,  0.07f,
		        		0.06f,  0.05f,  0.04f,  0.03f,  0.02f,  0.01f};
		        
		        for(int cr=0; cr<compQualities.length; cr++){
		        	compQuality = compQualities[cr];
		            imageData = compressImage(bImageFromConvert, compQuality);
		            compSize = imageData.length;
		            // The check is strict, so output of exactly 51200 bytes still counts as too
		            // large and the next lower quality is tried.
		            if(compSize < MAX_PICTURE_SIZE)break;
		        }
		        // If even quality 0.01 is too large, the error is shown and the method returns
		        // before any picture field changes, so the previous picture stays in place.
		        if(compSize >= MAX_PICTURE_SIZE){
		        	String htmlMsg = "<html>File size it <b>to large</b><br>" +
							"<b>Sorry</b> you can't use this file!<br>" + 
							"<br>The file: "+f+"<br>" +
							"The origin size was "+ 
									StringUtil.bytesToHuman(f.length()) + "<br>" +
							"<br>The result of unsuccessful compression:<br>" +
							"The lowest used compression quality was "+compQuality+"<br>" +
							"The lowest compressed size achived was "+ 
									StringUtil.bytesToHuman(compSize) + "<br>" +
							"<br><i>JPEG files is preferred, other filetypes might not compress well.</i><br>" +
							"<br>The maximum allowed size is <b>"+ 
									StringUtil.bytesToHuman(MAX_PICTURE_SIZE) + "</b><br>" +
							"<b>You need to choose another file</b><br>" + 
							"<br></html>";
		        	SwingUtils.showErrorMessage(this, "Problem", htmlMsg, null);
		        	return;
		        	
		        }else{
		        	String htmlMsg = "<html>I had to <b>compress</b> the picture, it was above the limit.<br>The maximum uncompressed size is "+
		        			StringUtil.bytesToHuman(MAX_PICTURE_SIZE) + 
		        			"<br><br>The origin file: "+f+"<br>" +
		        			"The origin size was "+StringUtil.bytesToHuman(f.length()) + "<br>" +
		        			"<br>The used compression quality was "+compQuality+"<br>" +
		        			"The final compressed size was "+StringUtil.bytesToHuman(compSize) + "<br>" +
		        			"<br><i>JPEG files is preferred, other filetypes might not compress well.</i><br>" + 
		        			"</html>";
		        	// A successful compression is reported as a warning and then used like an
		        	// uncompressed file.
		        	SwingUtils.showWarnMessage(this, "Picture was compressed", htmlMsg, null);
		        }
			}
			
			// The icon, text, bytes and last-loaded name are updated together, and only after
			// reading and any compression succeed.
			ImageIcon pic = new ImageIcon(imageData);
			this._picture_ilbl.setIcon(pic);
			this._picture_txt.setText(fileStr);
			this._picture_ba = imageData;
			this._picture_lastLoaded = fileStr;
			
		}catch(Throwable e){ //Throwable: The Throwable class is the superclass of all errors and exceptions in the Java language. 
			// Any exception or error shows this message and leaves the picture fields as they
			// were; _picture_lastLoaded is not set, so the same name can be tried again.
			String htmlMsg = "<html>Reading file <b>failed.</b><br>" +
					"<br>Exception: "+e+"<br>" +
					"<br></html>";
			SwingUtils.showErrorMessage(this, "Problem", htmlMsg, e);
		}
	}
	
	/**
	 * Displays bytes already held, such as those from getImageFromDb, without changing _picture_ba
	 * or the file name field.
	 */
	protected void loadImage(byte[] image){
		if(image==null)return;
		ImageIcon pic = new ImageIcon(image);
		this._picture_ilbl.setIcon(pic);
	}
	
	/**
	 * Blocks because the dialog is modal, and returns OK only after a successful action hid the
	 * dialog; otherwise it returns CANCEL.
	 */
	public int open(){
		setVisible(true);
		return _ret;
	}
	
	/**
	 * Returns UNKNOWN until OK is pressed, then FAIL or SUCCESS for the latest attempt.
	 */
	public int getStatus(){
		return _status;
	}
	
	public static enum OpType{
		INSERT,
		UPDATE,
		DELETE
	};
	
	public OpType getOpType(){
		return this._opType;
	}
	
	public boolean isInsert(){
		return OpType.INSERT.equals(this._opType);
	}
	
	public boolean isUpdate(){
		return OpType.UPDATE.equals(this._opType);
	}
	
	public boolean isDelete(){
		return OpType.DELETE.equals(this._opType);
	}
	
	public ConnectionProvider getConnectionProvider(){
		return this._connProvider;
	}
	
	/**
	 * Delegates to the provider given at construction; a null provider here raises
	 * NullPointerException.
	 */
	public Connection getConnection() throws SQLException{
		return this._connProvider.getConnection();
	}
	

}
