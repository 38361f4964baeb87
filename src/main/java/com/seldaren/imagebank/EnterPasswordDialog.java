package com.seldaren.imagebank;

import com.seldaren.imagebank.util.Util;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/*
 * This dialog prompts the user for a password to access
 * a 'private' image folder.
 */
class EnterPasswordDialog extends JDialog implements ActionListener,
													 PropertyChangeListener {
	// true if user successfully entered password
	private boolean allowAccess;
	/**
	 * Milliseconds since the epoch of the last accepted password. It stays 0 until the first
	 * success and is never reset afterwards.
	 */
	private long authTime = 0L;
	private JPasswordField passwordField;
	private JOptionPane optionPane;

	private String btnString1;
	private String btnString2;
	
	public boolean isAuthenticated() {
		return allowAccess;
	}
	
	public long getAuthTime() {
		return authTime;
	}
	
	public EnterPasswordDialog(Frame aFrame) {
		// this is a Modal Dialog
		super(aFrame, true);

		btnString1 = ImageBankFrame.bundle.getString("OK");
		btnString2 = ImageBankFrame.bundle.getString("CANCEL");
		
		setTitle(ImageBankFrame.bundle.getString("ENTER_PASSWORD"));

		passwordField = new JPasswordField(10);

		// passwordField is sandwiched in the middle, display message is on top,
		// 2 buttons are on bottom
		String msgString = ImageBankFrame.bundle
				.getString("ENTER_PASSWORD_TO_ACCESS_PRIVATE_FOLDERS");
		Object[] array = { msgString, passwordField };
		Object[] options = { btnString1, btnString2 };
		
		// create Swing JOptionPane
		optionPane = new JOptionPane(array, JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
		setContentPane(optionPane);

		// The window must stay open until propertyChange hides it. The close box is turned into a
		// CANCEL value below, which falls into the cancel branch.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// 'X' is clicked, will send a CANCEL response
				optionPane.setValue(new Integer(JOptionPane.CANCEL_OPTION));
			}
		});

		// ensure password field focus on dialog disp
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
				passwordField.requestFocusInWindow();
			}
		});

		// when enter key is press inside password field,
		// should be the same as pressing btnString1 in option pane
		passwordField.addActionListener(this);

		// register an observer onto the 'option pane'
		optionPane.addPropertyChangeListener(this);
	}

	// this method is needed to satisfy ActionListener, it is
	// called when enter key is pressed in passwordField
	public void actionPerformed(ActionEvent e) {
		// The pane's value becomes the OK option string, exactly as if that button were clicked.
		optionPane.setValue(btnString1);
	}

	// This reacts to state changes in the optionPane
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		// do nothing unless dialog visible, and source is optionPane,
		// and prop is for value change or input value change
		if (!isVisible() || e.getSource() != optionPane
				|| (!"value".equals(prop) && !"inputValue".equals(prop)))
			return;

		Object value = optionPane.getValue();

		// The reset below fires another property change that comes back here. Ignoring the
		// uninitialized value stops that echo.
		if (value == JOptionPane.UNINITIALIZED_VALUE)
			return;

		// JOptionPane only fires when the value changes. Resetting it lets the same button be
		// pressed again after a wrong password.
		optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		if (btnString1.equals(value)) {
			// verify password
			String password = new String(passwordField.getPassword());

			// The owner must be an ImageBankFrame, which stores only the password's hash. If no
			// password is stored, equals(null) is false, so access is always refused.
			String currentPassword = (String)((ImageBankFrame)this.getOwner()).webserverSettings.get("password");
			
			if (Util.getHashedSecret(password).equals(currentPassword)) {
				// password correct
				clearAndHide();
				allowAccess = true;
				// keep track of time that user is granted access
				authTime = System.currentTimeMillis();
			} else {
				// text was invalid
				passwordField.selectAll();
				// The message dialog is modal. Focus returns to the field only after it is
				// dismissed. A wrong password leaves allowAccess and authTime as they were.
				JOptionPane
						.showMessageDialog(
								this,
								ImageBankFrame.bundle
										.getString("SORRY_WRONG_PASSWORD"),
								ImageBankFrame.bundle.getString("ERROR"),
								JOptionPane.ERROR_MESSAGE);
				passwordField.requestFocusInWindow();
			}
		} else { // user closed dialog or clicked cancel
			allowAccess = false;
			clearAndHide();
		}
	}

	// reset passwordField & dialog state to initial
	public void clearAndHide() {
		// Clearing the field means a reused dialog opens empty.
		passwordField.setText(null);
		// hide, but don't dispose this dialog, so it can be reused
		setVisible(false);
	}
}
