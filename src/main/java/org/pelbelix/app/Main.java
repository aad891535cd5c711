/*
 * Registers each command-line argument, in order, as a tab label with ProxyAcc, then shows the
 * proxy settings panel in a modal dialog with OK and cancel buttons. OK closes the dialog only
 * after check(false) passes and updateProxy has run. Cancel and the window's close button dispose
 * the dialog without calling either. Because the dialog is modal, setVisible blocks until it is
 * disposed, and then the process exits.
 */
package org.pelbelix.app;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.pelbelix.app.ui.swing.DialogProxySettings;
import org.pelbelix.cldc.socket.ProxyAcc;

/** Mở hộp thoại cài đặt proxy, mỗi tham số là nhãn của một tab (acc 1, acc 2, ...). */
public class Main {

	public static void main(String[] args) {
		for (String label : args) {
			ProxyAcc.register(label);
		}
		final DialogProxySettings panel = new DialogProxySettings();
		final JDialog dialog = new JDialog((Frame) null, "Cài đặt Proxy", true);
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When check(false) returns false, the dialog stays open so the user can correct
				// the input; the tests read the warning it shows from a modal JOptionPane.
				if (panel.check(false)) {
					panel.updateProxy();
					dialog.dispose();
				}
			}
		});
		JButton cancel = new JButton("Huỷ");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.add(panel, BorderLayout.CENTER);
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		// Reached only after the modal dialog is disposed. Exit ends the process even while AWT
		// threads are still running.
		System.exit(0);
	}
}
