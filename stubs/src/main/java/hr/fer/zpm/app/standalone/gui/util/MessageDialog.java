/* Stand-in for the outside framework hr.fer.zpm (no registry serves it): message boxes, over the
 * application's main window when no other is given. */
package hr.fer.zpm.app.standalone.gui.util;

import hr.fer.zpm.app.standalone.gui.GUIApplicationContext;

import java.awt.Component;

import javax.swing.JOptionPane;

public class MessageDialog {

	public static void warning(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Upozorenje", JOptionPane.WARNING_MESSAGE);
	}

	public static void error(Component parent, String message, String title) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public static void error(String message) {
		error(GUIApplicationContext.getDefaultFrame(), message, "Greška");
	}

	public static void information(Component parent, String message, String title) {
		JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void information(String message) {
		information(GUIApplicationContext.getDefaultFrame(), message, "Obavijest");
	}
}
