/*
 * Builds the licence dialog from texts in the shared resource bundle: a read-only, word-wrapped
 * text area in a scroll pane above a right-aligned row holding Decline and Accept. Accept only
 * hides and disposes the dialog, so a modal caller's setVisible(true) returns and startup goes on.
 * Decline and the window's close box both end the process with status 0.
 */
package com.seldaren.imagebank;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*
 * Shows the licence agreement. Accept closes the dialog,
 * declining it (or closing the window) ends the program.
 */
class EULADialog extends JDialog {

	public EULADialog(Frame parent, boolean modal) {
		super(parent, modal);
		setTitle(ImageBankFrame.bundle.getString("EULA_TITLE"));

		// The 20 rows by 60 columns set the preferred size that pack() uses, and word wrapping
		// keeps long lines inside that width.
		JTextArea eulaTextArea = new JTextArea(ImageBankFrame.bundle.getString("EULA_TEXT"), 20, 60);
		eulaTextArea.setEditable(false);
		eulaTextArea.setLineWrap(true);
		eulaTextArea.setWrapStyleWord(true);

		JButton acceptButton = new JButton(ImageBankFrame.bundle.getString("ACCEPT"));
		acceptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
				dispose();
			}
		});
		JButton declineButton = new JButton(ImageBankFrame.bundle.getString("DECLINE"));
		declineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.exit(0);
			}
		});

		// closing the window counts as declining
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				System.exit(0);
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(declineButton);
		buttonPanel.add(acceptButton);
		getContentPane().add(new JScrollPane(eulaTextArea), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// pack() runs first so the final size is known when the dialog is centred over the parent.
		pack();
		setLocationRelativeTo(parent);
	}
}
