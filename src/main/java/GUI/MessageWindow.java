/*
 * Reports messages and errors either in Swing dialogs or as console lines. The choice is made on
 * every call, so a change of the GUI setting takes effect right away.
 */
package GUI;

import Main.Settings;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Shows messages as dialogs, or on the console when no graphical output is wanted or possible
 *
 */
public class MessageWindow {

	private static boolean console() {
		// Console output is used when the GUI setting is off or no display is available.
		return !Settings.getShowGui() || GraphicsEnvironment.isHeadless();
	}

	public static void showMessageDialog(String msg, String title, int messageType) {
		if (console()) {
			System.out.println(title + ": " + msg);
		} else {
			JOptionPane.showMessageDialog(null, msg, title, messageType);
		}
	}

	public static void showErrorDialog(String msg, Exception e) {
		if (console()) {
			// The message and the exception are printed back to back, with no separator.
			System.out.println("Error: " + msg + e);
		} else {
			JOptionPane.showMessageDialog(null, msg + "\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Shows an HTML text in a scroll pane
	 */
	public static void showScrollableMessageDialog(String html, String title, int messageType) {
		if (console()) {
			System.out.println(title + ": " + html);
		} else {
			JEditorPane pane = new JEditorPane("text/html", html);
			pane.setEditable(false);
			// Puts the caret at the start so that the pane opens scrolled to the top.
			pane.setCaretPosition(0);
			JScrollPane scrollPane = new JScrollPane(pane);
			scrollPane.setPreferredSize(new Dimension(600, 400));
			JOptionPane.showMessageDialog(null, scrollPane, title, messageType);
		}
	}
}
