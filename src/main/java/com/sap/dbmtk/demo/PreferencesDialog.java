/*
 * Builds a modal dialog whose three checkboxes start from the combined configuration. On OK their
 * states are written to the USER_TEMP configuration and saved. The caller shows the dialog, which
 * blocks until a button hides it, then reads wasOkPressed to learn whether the settings were
 * stored.
 */
package com.sap.dbmtk.demo;

import com.sap.dbmtk.demo.utils.Configuration;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog for the user settings; OK keeps them in the USER_TEMP configuration.
 */
public class PreferencesDialog
extends JDialog
implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private JCheckBox _showExtErrInfo_chk   = new JCheckBox("Show extended error information, and warning messages from the database");
	private JCheckBox _enableDbmsOutput_chk = new JCheckBox("Enable DBMS output from the server");
	private JCheckBox _blankToNull_chk      = new JCheckBox("Blank fields in the edit dialogs are stored as NULL");
	private JButton   _ok_but               = new JButton("OK");
	private JButton   _cancel_but           = new JButton("Cancel");

	/**
	 * Set on every button press, so it reflects the last button used; it stays false if the window
	 * is closed without either button.
	 */
	private boolean   _okWasPressed         = false;

	public PreferencesDialog(Window owner)
	{
		// APPLICATION_MODAL blocks input to all other windows of the application while the dialog
		// is shown.
		super(owner, "Preferences", ModalityType.APPLICATION_MODAL);

		// Each box starts from the stored value, or from the default constant when the key is
		// absent.
		Configuration conf = Configuration.getCombinedConfiguration();
		_showExtErrInfo_chk  .setSelected(conf.getBooleanProperty(DemoApp.PROPKEY_showExtErrInfo,   DemoApp.DEFAULT_showExtErrInfo));
		_enableDbmsOutput_chk.setSelected(conf.getBooleanProperty(DemoApp.PROPKEY_enableDbmsOutput, DemoApp.DEFAULT_enableDbmsOutput));
		_blankToNull_chk     .setSelected(conf.getBooleanProperty(AddOrChangeAbstract.PROPKEY_blankToNull, AddOrChangeAbstract.DEFAULT_blankToNull));

		setLayout(new MigLayout());
		add(_showExtErrInfo_chk,   "wrap");
		add(_enableDbmsOutput_chk, "wrap");
		// The 15 pixel gap after the last checkbox separates the button row; the ok and cancel
		// tags let MigLayout order the buttons as the platform does.
		add(_blankToNull_chk,      "wrap 15");
		add(_ok_but,               "split, tag ok");
		add(_cancel_but,           "tag cancel");

		_ok_but    .addActionListener(this);
		_cancel_but.addActionListener(this);

		pack();
		setLocationRelativeTo(owner);
	}

	/** OK stores and saves the settings; both buttons close the dialog */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Any source other than the OK button counts as cancel.
		_okWasPressed = _ok_but.equals(e.getSource());

		Configuration conf = Configuration.getInstance("USER_TEMP");
		// When no USER_TEMP configuration exists, OK still closes the dialog and reports OK, but
		// nothing is stored.
		if (_okWasPressed && conf != null)
		{
			conf.setProperty(DemoApp.PROPKEY_showExtErrInfo,           _showExtErrInfo_chk.isSelected());
			conf.setProperty(DemoApp.PROPKEY_enableDbmsOutput,         _enableDbmsOutput_chk.isSelected());
			conf.setProperty(AddOrChangeAbstract.PROPKEY_blankToNull,  _blankToNull_chk.isSelected());
			conf.save();
		}
		// Only hidden, not disposed, so the caller can still read wasOkPressed afterwards.
		setVisible(false);
	}

	/** @return true if the dialog was closed with OK */
	public boolean wasOkPressed()
	{
		return _okWasPressed;
	}
}
