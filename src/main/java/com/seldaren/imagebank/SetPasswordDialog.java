package com.seldaren.imagebank;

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
 * This dialog prompts the user to enter the password for
 * 'private' folders.
 */
class SetPasswordDialog extends JDialog implements ActionListener,
		PropertyChangeListener {

	/**
	 * Null until a non-empty password is entered identically twice, and null again after a failed
	 * attempt. Cancel keeps whatever it held before.
	 */
	private String validatedPassword;
	
	public String getValidatedPassword() {
		return validatedPassword;
	}
	
	private JPasswordField passwordField;
	private JPasswordField confirmPasswordField;
	private JOptionPane optionPane;

	/**
	 * Field initializers run right after the super constructor, so the bundle must already be
	 * loaded when the first instance is created.
	 */
	private String btnString1 = ImageBankFrame.bundle
			.getString("SET_PASSWORD");
	private String btnString2 = ImageBankFrame.bundle.getString("CANCEL");
	
	public SetPasswordDialog(Frame aFrame) {
		// this is a Modal Dialog
		super(aFrame, true);

		setTitle(ImageBankFrame.bundle.getString("SET_PASSWORD"));

		passwordField = new JPasswordField(10);
		confirmPasswordField = new JPasswordField(10);
		
		// passwordField is sandwiched in the middle, display message is on
		// top,
		// 2 buttons are on bottom
		String msgString = ImageBankFrame.bundle
				.getString("SET_PASSWORD_MSG");
		Object[] array = { msgString, passwordField, ImageBankFrame.bundle.getString("REENTER_PASSWORD"), confirmPasswordField };
		Object[] options = { btnString1, btnString2 };

		// create Swing JOptionPane
		optionPane = new JOptionPane(array, JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
		setContentPane(optionPane);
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

		// Ignores the change event fired by the reset below.
		if (value == JOptionPane.UNINITIALIZED_VALUE)
			return;
		
		// The value is cleared so pressing the same button again still fires a change.
		optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		if (btnString1.equals(value)) {
			// get input value
			String password1 = new String(passwordField.getPassword());
			String password2 = new String(confirmPasswordField.getPassword());

			// password1 is never null here. An empty entry gets the same mismatch message as two
			// different entries.
			if (password1 != null && !password1.equals("") && password1.equals(password2)) {
				// text was validated
				validatedPassword = password1;
				clearAndHide();
			} else {
				// text was invalid
				passwordField.selectAll();
				JOptionPane.showMessageDialog(this, ImageBankFrame.bundle.getString("PASSWORD_NOT_MATCH"),
						ImageBankFrame.bundle.getString("ERROR"),
						JOptionPane.ERROR_MESSAGE);
				validatedPassword = null;
				passwordField.requestFocusInWindow();
			}
		} else { // user closed dialog or clicked cancel
			clearAndHide();
		}
	}

	// reset passwordField & dialog state to initial
	public void clearAndHide() {
		// Both fields are cleared so a reused dialog starts empty.
		passwordField.setText(null);
		confirmPasswordField.setText(null);
		// hide, but don't dispose this dialog, so it can be reused
		this.setVisible(false);
	}
}
