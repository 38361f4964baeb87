/*
 * Shows the application's log file in a read-only text pane, with one button that copies the whole
 * text to the clipboard and one that hides the dialog. The constructor builds the components
 * through initComponents, which reads the file once through getServerLog; the text is not reloaded
 * while the dialog stays open. main opens the dialog on its own, for use outside the application.
 */
package com.seldaren.imagebank;

import com.seldaren.imagebank.logging.AppLogger;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.jdesktop.layout.GroupLayout;

public class ServerLogDialog extends JDialog {
	private JButton closeWindowButton;
	private JScrollPane jScrollPane1;
	private JTextPane logTextPane;
	private JButton selectAllButton;
	
	/** Creates new form ServerLogDialog */
	public ServerLogDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}
	
	/**
	 * Returns the file's full text, or a short English error message if the file is missing or
	 * unreadable, so the pane always gets something to show.
	 */
	private String getServerLog() {

		File file = new File(AppLogger.getLogFilePath());

		StringBuffer contents = new StringBuffer();

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(file));
			String text = null;

			// repeat until all lines is read
			while ((text = reader.readLine()) != null) {
				// readLine strips line endings, so the platform separator is added back after
				// every line, the last one included.
				contents.append(text).append(
						System.getProperty("line.separator"));
			}
		} catch (FileNotFoundException e) {
			AppLogger.log(this.getClass().getName(), Level.SEVERE, e);
				
			return "Error: Server log not found.";
		} catch (IOException e) {
			AppLogger.log(this.getClass().getName(), Level.SEVERE, e);
			
			return "Error: Server log cannot be read.";
		} finally {
			// This return sits in the finally block, so a failed close makes the method return the
			// error text, even if every line was already read.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				AppLogger.log(this.getClass().getName(), Level.SEVERE, e);
				
				return "Error: Server log cannot be read.";
			}
		}

		return contents.toString();
	}

	private void initComponents() {// GEN-BEGIN:initComponents
		jScrollPane1 = new JScrollPane();
		logTextPane = new JTextPane();
		selectAllButton = new JButton();
		closeWindowButton = new JButton();

		// Closing from the title bar disposes the dialog, while the Close button only hides it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		logTextPane.setEditable(false);
		// The log is read here, once, while the dialog is being built, before pack() sizes the
		// window.
		logTextPane.setText(getServerLog());
		jScrollPane1.setViewportView(logTextPane);

		ResourceBundle bundle = ResourceBundle
				.getBundle("com/seldaren/imagebank/Strings");

		selectAllButton.setText(bundle.getString("COPY_TO_CLIPBOARD"));
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectAllButtonActionPerformed(evt);
			}
		});

		closeWindowButton.setText(bundle.getString("CLOSE_WINDOW"));
		closeWindowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeWindowButtonActionPerformed(evt);
			}
		});

		// The scroll pane's preferred size is 651 by 403 pixels, and its maximum of
		// Short.MAX_VALUE lets it take up any extra space when the window grows. The buttons sit
		// below it, 30 pixels apart and 18 pixels under it, aligned on their text baselines.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(GroupLayout.LEADING).add(
								jScrollPane1,
								GroupLayout.DEFAULT_SIZE,
								651,
								Short.MAX_VALUE).add(
								layout.createSequentialGroup().add(
										selectAllButton).add(30, 30, 30).add(
										closeWindowButton))).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
				.add(
						GroupLayout.TRAILING,
						layout.createSequentialGroup().addContainerGap().add(
								jScrollPane1,
								GroupLayout.DEFAULT_SIZE,
								403,
								Short.MAX_VALUE).add(18, 18, 18).add(
								layout.createParallelGroup(
										GroupLayout.BASELINE).add(
										selectAllButton).add(closeWindowButton))
								.addContainerGap()));
		pack();
	}// GEN-END:initComponents

	private void selectAllButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_selectAllButtonActionPerformed
		// copy() only copies the selected text, so the whole pane is selected first; the selection
		// stays visible afterwards.
		logTextPane.selectAll();
		logTextPane.copy();
	}// GEN-LAST:event_selectAllButtonActionPerformed

	private void closeWindowButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_closeWindowButtonActionPerformed
		// The dialog is hidden but not disposed, so it can be shown again with the same text.
		this.setVisible(false);
	}// GEN-LAST:event_closeWindowButtonActionPerformed

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// The dialog is built and shown on the Swing event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				ServerLogDialog dialog = new ServerLogDialog(
						new JFrame(), true);
				dialog.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						// Only closing from the title bar ends the process; the Close button just
						// hides the dialog.
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}

}
